/*
 * Holds a map of EndpointConfig values, bound from the JSON key endpointsConfig because no
 * @JsonProperty renames it.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NetworkingConfig {
    public Map<String, EndpointConfig> endpointsConfig;
    
}
