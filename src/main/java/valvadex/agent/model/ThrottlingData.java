package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cumulative CFS throttling counters; throttled_time is in nanoseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThrottlingData {
	/**
	 * Boxed, so a missing counter stays null and callers skip it instead of sending 0.
	 */
	@JsonProperty("throttled_periods")
	public Long throttledPeriods;
	@JsonProperty("throttled_time")
	public Long throttledTime;
}
