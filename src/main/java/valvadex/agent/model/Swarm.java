/*
 * Holds a node's swarm state from PascalCase JSON: string ID, address, state and error, a
 * ControlAvailable Boolean left null when absent, and RemoteManagers kept as an untyped Object.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Swarm {
  @JsonProperty("NodeID")
  public String nodeID;

  @JsonProperty("NodeAddr")
  public String nodeAddr;

  @JsonProperty("LocalNodeState")
  public String localNodeState;

  @JsonProperty("ControlAvailable")
  public Boolean controlAvailable;

  @JsonProperty("Error")
  public String error;

  @JsonProperty("RemoteManagers")
  public Object remoteManagers;
}
