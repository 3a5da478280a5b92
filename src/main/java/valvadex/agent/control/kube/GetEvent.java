/*
 * Fetches events for one container between optional since and until values taken from the request,
 * and stores them under "events". Since and until default to 0 when they are absent. Errors are
 * logged and the pack is returned without events.
 */
package valvadex.agent.control.kube;

import valvadex.agent.Logger;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.util.CastUtil;

public class GetEvent implements IKubeAction {
    @Override
    public ParamPack process(ParamPack p) {
        try {
            String containerid = p.getText("containerid");
            long since = 0;
            if (p.containsKey("since")) {
                since = CastUtil.clong(p.get("since"));
            }
            long until = 0;
            if (p.containsKey("until")) {
                until = CastUtil.clong(p.get("until"));
            }
            try {
                ListValue events = CAdvisorHelper.getInstance().getContainerEvent(containerid, since, until);
                // A null result leaves "events" unset rather than storing null.
                if (events != null) {
                    p.put("events", events);
                }
            } catch (Exception e) {
                Logger.println(getClass(), e);
            }
        } catch (Exception e) {
            Logger.println(getClass(), e);
        }
        return p;
    }
}
