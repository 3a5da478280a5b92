/*
 * Maps a registry index entry: its name, an untyped mirror list that is null when absent, and
 * nullable secure and official flags.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerIo {

    @JsonProperty("Name")
    public String name;
    @JsonProperty("Mirrors")
    public List<Object> mirrors = null;
    @JsonProperty("Secure")
    public Boolean secure;
    @JsonProperty("Official")
    public Boolean official;

}
