/*
 * Holds a single path string bound from the lower-case JSON key path.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Runc {
  @JsonProperty("path") 
  public String path;
}
