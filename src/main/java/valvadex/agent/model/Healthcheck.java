/*
 * Maps a health check definition: the test command tokens, interval, timeout, start period and
 * retry count. All are nullable, so keys left unset stay null.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Healthcheck {

    @JsonProperty("Test")
    public List<String> test;
    @JsonProperty("Interval")
    public Long interval;
    @JsonProperty("Timeout")
    public Long timeout;
    @JsonProperty("Retries")
    public Integer retries;
    @JsonProperty("StartPeriod")
    public Long startPeriod;
}
