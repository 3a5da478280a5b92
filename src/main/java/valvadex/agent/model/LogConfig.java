/*
 * Maps a log configuration, reading the "Type" key into logType and the "Config" string map into
 * logOptions; JSON names differ from field names.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LogConfig {

    @JsonProperty("Type")
    public String logType;
    @JsonProperty("Config")
    public Map<String, String> logOptions;
}
