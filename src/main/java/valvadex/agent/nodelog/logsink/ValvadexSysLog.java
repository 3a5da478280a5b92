/*
 * Record for a system log message from the node agent, with a fixed category, product and origin,
 * plus free tags.
 */
package valvadex.agent.nodelog.logsink;

import valvadex.lang.value.MapValue;

public class ValvadexSysLog {

	public String category = "#valvadexSysLog";
	public String product = "cpm";
	public String origin = "valvadex-node-agent";

	public String title;
	public String message;
	public MapValue tags = new MapValue();

	public void setTag(String key, String val) {
		this.tags.put(key, val);
	}
}
