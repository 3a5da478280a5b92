/*
 * Holds one blkio sample entry: the device major and minor numbers, an operation name bound from
 * the JSON key op, and a value that may be absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockDeviceMetric {
    @JsonProperty("major")
    public Integer major;
    @JsonProperty("minor")
    public Integer minor;
    @JsonProperty("op")
    public String operation;
    @JsonProperty("value")
    public Long value;
}
