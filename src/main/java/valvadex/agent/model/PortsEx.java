/*
 * Holds a port entry and exports it through toMapValue as a MapValue keyed by the Java field
 * names; the ports are primitive ints, so unset ones export as 0.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PortsEx {
	public String ip;
	public String type;
	public int privatePort;
	public int publicPort;
	
	public Value toMapValue() {
		MapValue mv = new MapValue();
		mv.put("ip", ip);
		mv.put("type", type);
		mv.put("privatePort", privatePort);
		mv.put("publicPort", publicPort);
		return mv;
	}
}
