/*
 * Fills a "containers" list in the request pack with the helper's simple container maps. Each map
 * whose id matches a registered micro-agent gets a "microOid" field. Exceptions are swallowed,
 * leaving the pack with the entries added so far.
 */
package valvadex.agent.control.kube;

import valvadex.agent.micro.MicroAgentTable;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.H1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class ContainerSimpleList implements IKubeAction {
    @Override
    public ParamPack process(ParamPack p) {
        try {
            final ListValue list = p.newList("containers");

            CAdvisorHelper.getInstance().listSimpleContainers(new H1<MapValue>() {
                @Override
                public void process(MapValue item) throws Exception {
                    String id = item.getText("id");
                    MapValue m = MicroAgentTable.getInstance().getByContainer(id);
                    // Items with no matching micro-agent are still listed, just without microOid.
                    if (m != null) {
                        item.put("microOid", m.get("oid"));
                    }
                    list.add(item);
                }
            });
        } catch (Exception e) {
        }
        return p;
    }
}
