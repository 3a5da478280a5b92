package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * State flags of an inspected container; primitives, so a missing key reads as false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerState {
	@JsonProperty("Running")
	public boolean running;
	@JsonProperty("Paused")
	public boolean paused;
	@JsonProperty("Restarting")
	public boolean restarting;
	/**
	 * Both spellings set oomKilled, so either form of the key is read.
	 */
	@JsonProperty("OOMKilled")
	@JsonAlias("OomKilled")
	public boolean oomKilled;
}
