/*
 * Holds a restart policy's name and its retry limit, read from MaximumRetryCount and null when
 * absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class RestartPolicy {
	@JsonProperty("Name")
	public String name;
	
	@JsonProperty("MaximumRetryCount")
	public Integer maxRetryCount;
}
