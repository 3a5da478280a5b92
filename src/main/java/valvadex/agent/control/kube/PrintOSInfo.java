/*
 * Writes host diagnostics to the agent log by running df -h, ps -ef and netstat -an, then
 * tcptraceroute to each configured server host and port. Every output line is logged under
 * "PrintOSInfo". Each command's failure is ignored on its own, so later commands still run and the
 * reply always reports "success".
 */
package valvadex.agent.control.kube;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.ProcessUtil;
import valvadex.lang.H1;
import valvadex.lang.pack.ParamPack;

public class PrintOSInfo implements IKubeAction {

	/**
	 * Read once when the action is created; the host list and port come from it.
	 */
	Configure conf = Configure.getInstance();

	@Override
	public ParamPack process(ParamPack p) {

		Logger.info("PrintOSInfo", " df -h");
		try {
			ProcessUtil.execute(new String[] {"df", "-h"}, new H1<String>() {
				public void process(String line) throws Exception {
					Logger.info("PrintOSInfo", line);
				}
			});
		} catch (Exception e) {
			ExceptionUtil.ignore(e);
		}


		Logger.info("PrintOSInfo", " ps -ef");
		try {
			ProcessUtil.execute(new String[]{"ps", "-ef"}, new H1<String>() {
				public void process(String line) throws Exception {
					Logger.info("PrintOSInfo", line);
				}
			});
		} catch (Exception e) {
			ExceptionUtil.ignore(e);
		}


		Logger.info("PrintOSInfo", " netstat -an");
		try {
			ProcessUtil.execute(new String[]{"netstat", "-an"}, new H1<String>() {
				public void process(String line) throws Exception {
					Logger.info("PrintOSInfo", line);
				}
			});
		} catch (Exception e) {
			ExceptionUtil.ignore(e);
		}


		// One traceroute runs per configured server host, each to the same valvadex_server_port.
		for (String whataphost : conf.valvadex_server_host) {
			Logger.info("PrintOSInfo", new StringBuffer().append(" tcptraceroute ").append(whataphost).append(" ").append(conf.valvadex_server_port).toString());
			try {
				ProcessUtil.execute(new String[]{"tcptraceroute", whataphost, Integer.toString(conf.valvadex_server_port)}, new H1<String>() {
					public void process(String line) throws Exception {
						Logger.info("PrintOSInfo", line);
					}
				});
			} catch (Exception e) {
				ExceptionUtil.ignore(e);
			}
		}

		p.put("result", "success");
		return p;
	}
}
