package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Inspect result of one container. state, hostConfig and mounts start non-null because callers
 * read them without a check when the JSON leaves them out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerInfo {
	/**
	 * Only id has no default; it stays null when the JSON has no Id.
	 */
	@JsonProperty("Id")
	public String id;
	@JsonProperty("State")
	public ContainerState state = new ContainerState();
	@JsonProperty("HostConfig")
	public HostConfig hostConfig = new HostConfig();
	@JsonProperty("Mounts")
	public List<ContainerMount> mounts = new ArrayList<ContainerMount>();
}
