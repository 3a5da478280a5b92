/*
 * Holds one network interface's counters bound from snake_case keys such as rx_bytes, with nicmtu
 * kept as a String and every counter a boxed Long that stays null when absent.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeNetworkPerf {

	@JsonProperty("macaddr")
	public String macaddr;
	
	@JsonProperty("name")
	public String name;

	@JsonProperty("nicmtu")
	public String nicmtu;
	
	@JsonProperty("rx_bytes")
	public Long rxBytes;

	@JsonProperty("rx_dropped")
	public Long rxDropped;
	
	@JsonProperty("rx_errors")
	public Long rxErrors;

	@JsonProperty("rx_packets")
	public Long rxPackets;
	
	@JsonProperty("tx_bytes")
	public Long txBytes;

	@JsonProperty("tx_dropped")
	public Long txDropped;
	
	@JsonProperty("tx_errors")
	public Long txErrors;

	@JsonProperty("tx_packets")
	public Long txPackets;
	
	public Long timestamp;
}
