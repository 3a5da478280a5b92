package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of HostConfig.Ulimits; nothing reads its fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ulimit {
}
