/*
 * Binds a device path and a rate to the JSON keys Path and Rate, ignoring any other keys.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlkioDeviceRate {
    @JsonProperty("Path")
    public String path;
    @JsonProperty("Rate")
    public Integer rate;
}
