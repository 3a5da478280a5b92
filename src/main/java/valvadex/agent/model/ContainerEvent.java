/*
 * Carries one container event decoded from JSON, where some keys are capitalized (Type, Action,
 * Actor), and turns it into a MapValue with lowercase keys.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerEvent {
    @JsonProperty("status")
    public String status;
    @JsonProperty("id")
    public String id;
    @JsonProperty("from")
    public String from;
    @JsonProperty("Type")
    public String type;
    @JsonProperty("Action")
    public String action;
    @JsonProperty("scope")
    public String scope;
    @JsonProperty("Actor")
    public ContainerEventActor actor;
    @JsonProperty("time")
    public long time;
    @JsonProperty("timeNano")
    public long timeNano;

    /**
     * Copies each field into a new MapValue on every call, with time and timeNano stored as longs.
     */
    public Value toMapValue() {
        MapValue mv = new MapValue();
        mv.put("status", status);
        mv.put("id", id);
        mv.put("from", from);
        mv.put("type", type);
        mv.put("action", action);
        // The actor must be non-null here, or this line throws NullPointerException. Only its
        // attributes end up in the nested map.
        mv.put("actor", actor.toMapValue());
        mv.put("scope", scope);
        mv.put("time", time);
        mv.put("timeNano", timeNano);
        return mv;
    }
}
