/*
 * Fetches the tail of one container's log and returns it under "log". The tail is limited by the
 * requested line count and by optional since and until values, which are 0 when absent. Errors are
 * logged, not thrown, so the request pack always comes back.
 */
package valvadex.agent.control.kube;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.pack.ParamPack;
import valvadex.util.CastUtil;

public class GetLastLog implements IKubeAction {
    @Override
    public ParamPack process(ParamPack p) {
        try {
            String containerid = p.getText("containerid");
            int taillines = CastUtil.cint(p.get("taillines"));
            long since = 0;
            if (p.containsKey("since")) {
                since = CastUtil.clong(p.get("since"));
            }
            long until = 0;
            if (p.containsKey("until")) {
                until = CastUtil.clong(p.get("until"));
            }
            try {
                String log = CAdvisorHelper.getInstance().getContainerLastLog(containerid, taillines, since, until);
                // The log is still fetched when collect_container_last_log is off; the flag only
                // decides whether it goes into the reply.
                if (log != null && Configure.getInstance().collect_container_last_log) {
                    p.put("log", log);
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
