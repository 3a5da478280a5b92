/*
 * Holds the actor of a container event, its ID and string attributes, and flattens the attributes
 * into a MapValue.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerEventActor {
    @JsonProperty("ID")
    public String id;
    @JsonProperty("Attributes")
    public Map<String, String> attr;

    /**
     * Only the attributes are copied and the ID is left out; a null attribute map yields an empty
     * MapValue.
     */
    public Value toMapValue() {
        MapValue mv = new MapValue();
        if (attr != null) {
            for (Map.Entry<String, String> kv : attr.entrySet()) {
                mv.put(kv.getKey(), kv.getValue());
            }
        }
        return mv;
    }
}
