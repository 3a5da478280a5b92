/*
 * Maps one LXC configuration pair, reading "Key" and "Value" and ignoring any unknown properties.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LxcConfParameter {

    @JsonProperty("Key")
    public String key;
    @JsonProperty("Value")
    public String value;
}
