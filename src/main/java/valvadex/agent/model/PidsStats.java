/*
 * Holds the count bound from the JSON key current, which is null when the key is absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PidsStats {
	@JsonProperty("current")
	public Integer current;
}
