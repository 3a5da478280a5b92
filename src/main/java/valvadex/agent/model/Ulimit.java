package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ulimit {
	@JsonProperty("Name")
	public String name;
	@JsonProperty("Soft")
	public Long soft;
	@JsonProperty("Hard")
	public Long hard;
}
