/*
 * Holds two string arrays bound from the JSON keys Listen and Outer; either one is null when its
 * key is missing.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerNetstat {
    @JsonProperty("Listen")
    public String[] listens;
    @JsonProperty("Outer")
    public String[] outer;
}
