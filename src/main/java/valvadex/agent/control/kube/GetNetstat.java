/*
 * Collects a container's network connections into two lists, "listen" and "outer", filled by the
 * callback the helper calls with each netstat result. Both lists are always put in the reply. A
 * failure is logged and yields empty or partial lists rather than missing keys.
 */
package valvadex.agent.control.kube;

import valvadex.agent.Logger;
import valvadex.agent.model.ContainerNetstat;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.H1;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.TextValue;

public class GetNetstat implements IKubeAction {
    @Override
    public ParamPack process(final ParamPack p) {
        String containerid = p.getText("containerid");
        final ListValue listenList = new ListValue();
        final ListValue outerList = new ListValue();

        try {
            CAdvisorHelper.getInstance().populateNetstat(containerid, new H1<ContainerNetstat>() {
                public void process(ContainerNetstat netstat) throws Exception {
                    // Listen entries are wrapped in TextValue explicitly, while outer entries are
                    // passed to the list's add as plain strings.
                    for (String listen : netstat.listens) {
                        listenList.add(new TextValue(listen));
                    }
                    for (String outer : netstat.outer) {
                        outerList.add(outer);
                    }
                }
            });
        } catch (Exception e) {
            Logger.println(getClass(), e);
        }

        p.put("listen", listenList);
        p.put("outer", outerList);
        return p;
    }
}
