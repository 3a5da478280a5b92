/*
 * Callback that GeneralTask runs with the current timestamp; it returns a pack or null.
 */
package valvadex.agent.counter.task;

import java.io.IOException;

import valvadex.lang.pack.AbstractPack;

public interface IGeneralProcesser {
	AbstractPack process(long timestamp) throws IOException;
}
