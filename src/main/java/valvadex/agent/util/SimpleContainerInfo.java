/*
 * Pairs one container's status with its spec; either field may be null.
 */
package valvadex.agent.util;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;

public class SimpleContainerInfo {
	public V1ContainerStatus containerStatus;
	public V1Container v1container;
}
