/*
 * Holds the ID and Expected strings of a commit entry, each null when absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class RuncCommit {

	@JsonProperty("ID")
	public String iD;
	
	@JsonProperty("Expected")
	public String expected;
}
