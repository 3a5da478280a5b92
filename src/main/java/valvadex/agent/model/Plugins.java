/*
 * Holds lists of plugin names from the keys Volume, Network and Log, each null until present,
 * while Authorization stays an untyped Object.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Plugins {
  @JsonProperty("Volume")
  public List<String> volume = null;

  @JsonProperty("Network")
  public List<String> network = null;

  @JsonProperty("Authorization")
  public Object authorization;

  @JsonProperty("Log")
  public List<String> log = null;
}
