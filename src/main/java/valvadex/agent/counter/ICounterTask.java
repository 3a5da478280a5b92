/*
 * Contract for a counter task that adds its figures to the shared per-interval node pack.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.KubeNodePack;

public interface ICounterTask {
	public void process(KubeNodePack pack);
}
