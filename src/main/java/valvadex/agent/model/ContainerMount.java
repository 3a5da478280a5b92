package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One mount of a container: host path (source) and path inside the container (destination).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerMount {
	@JsonProperty("Source")
	public String source;
	@JsonProperty("Destination")
	public String destination;
	/**
	 * All three stay null when their keys are absent; unknown keys are ignored.
	 */
	@JsonProperty("Name")
	public String name;
}
