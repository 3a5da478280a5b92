/*
 * Contract for a task that writes its figures into a KubeMasterStatPack passed in by the caller.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.KubeMasterStatPack;

public interface IStatTask {
	public void process(KubeMasterStatPack pack);
}
