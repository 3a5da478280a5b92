/*
 * Maps registry index configuration, reading only the "docker.io" entry into a DockerIo and
 * skipping other keys.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexConfigs {

    @JsonProperty("docker.io")
    public DockerIo dockerIo;
}
