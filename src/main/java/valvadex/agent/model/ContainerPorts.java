/*
 * Holds a host IP and a host port, both strings, and copies them into a two-entry MapValue under
 * the same names.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerPorts {
    public String hostIp;
    public String hostPort;

    public Value toMapValue() {
        MapValue mv = new MapValue();
        mv.put("hostIp", hostIp);
        mv.put("hostPort", hostPort);
        return mv;
    }
}
