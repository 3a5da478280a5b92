/*
 * Binds a device path and a weight to the JSON keys Path and Weight, ignoring any other keys.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlkioWeightDevice {
    @JsonProperty("Path")
    public String path;
    @JsonProperty("Weight")
    public Integer weight;
}
