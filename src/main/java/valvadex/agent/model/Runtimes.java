/*
 * Holds the runc entry, a nested Runc object bound from the key runc.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Runtimes {
  @JsonProperty("runc") 
  public Runc runc;
}
