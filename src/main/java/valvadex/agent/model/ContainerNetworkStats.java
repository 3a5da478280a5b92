/*
 * Holds received and transmitted byte, packet, error and drop counts for a container, which are
 * zero when absent from the JSON.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerNetworkStats {
    public long rxBytes;
    public long rxDropped;
    public long rxErrors;
    public long rxPackets;
    public long txBytes;
    public long txDropped;
    public long txErrors;
    public long txPackets;
}
