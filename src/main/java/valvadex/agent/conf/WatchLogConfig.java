/*
 * Holds one watched log's settings, filled key by key by ConfLogSink.filterWatchdog and usable
 * only once a file is set.
 */
package valvadex.agent.conf;

public class WatchLogConfig {

	public WatchLogConfig(String logid) {
		this.logid = logid;
	}
	public boolean enabled; // default false
	public String file; // default null
	public String[] words; // default null
	public int checkInterval = 10000;
	public String logid;

	public boolean ok() {
		return file != null && file.length() > 0;
	}

}
