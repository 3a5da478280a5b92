/*
 * Maps one device entry, pairing a host path with its path inside the container and a cgroup
 * permissions string.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {


    @JsonProperty("PathOnHost")
    public String pathOnHost;
    @JsonProperty("PathInContainer")
    public String pathInContainer;
    @JsonProperty("CgroupPermissions")
    public String cgroupPermissions;
}
