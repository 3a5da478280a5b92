/*
 * Holds one memory reading bound by Jackson from the keys usage, max_usage, limit and failcnt,
 * plus a nested Stats breakdown; boxed Long fields stay null when their key is absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MemStats {
	@JsonProperty("usage")
	public Long usage;

	@JsonProperty("max_usage")
	public Long maxusage;

	@JsonProperty("stats")
	public Stats stats;

	@JsonProperty("limit")
	public Long limit;

	@JsonProperty("failcnt")
	public Long failcnt;
	

}
