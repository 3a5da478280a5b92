/*
 * Jackson binding of one port mapping: unknown keys are skipped, IP also reads from the key Ip,
 * and missing ports read as 0.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PortMapping {
	@JsonProperty("IP")
	@JsonAlias("Ip")
	public String ip;
	@JsonProperty("PrivatePort")
	public int privatePort;
	@JsonProperty("PublicPort")
	public int publicPort;
	@JsonProperty("Type")
	public String type;
}
