/*
 * Answers a container-list request by filling a "containers" list in the request pack. Each
 * container spec the helper reports becomes a map, is merged with any micro-agent entry registered
 * for its id, is stamped with the project code, and is appended. Exceptions are swallowed, so the
 * pack returns with whatever entries were added before a failure.
 */
package valvadex.agent.control.kube;

import valvadex.agent.SecurityMaster;
import valvadex.agent.micro.MicroAgentTable;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.H1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class ContainerList implements IKubeAction {
    @Override
    public ParamPack process(final ParamPack p) {
        try {
            final ListValue list = p.newList("containers");

            CAdvisorHelper.getInstance().listContainersEx(new H1<ContainerSpec>() {
                @Override
                public void process(ContainerSpec spec) throws Exception {
                    String id = spec.id;
                    MapValue mv = spec.toMapValue();
                    // Containers without an id skip the micro-agent lookup but are still listed.
                    if (id != null) {
                        MapValue m = MicroAgentTable.getInstance().getByContainer(id);
                        if (m != null) {
                            mv.putAll(m);
                        }
                    }

                    mv.put("pcode", SecurityMaster.getInstance().PCODE);

                    list.add(mv);
                }
            });
        } catch (Exception e) {
        }
        return p;
    }
}
