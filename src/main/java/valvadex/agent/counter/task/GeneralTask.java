/*
 * Rate-limits an IGeneralProcesser. The first call always runs the processor; later calls run it
 * only once interval milliseconds have passed since the last run, and otherwise return null.
 */
package valvadex.agent.counter.task;

import java.io.IOException;

import valvadex.lang.pack.AbstractPack;

public class GeneralTask{
	private IGeneralProcesser processor = null;
	private long interval = 0;
	private long lastAccessTime = 0;

	public GeneralTask(IGeneralProcesser processor, long interval) {
		this.interval = interval;
		this.processor = processor;
		this.lastAccessTime = 0;
	}

	protected void setInterval(long interval) {
		this.interval = interval;
	}

	public AbstractPack process(long timestamp) throws IOException {
		if (lastAccessTime != 0) {
			// For example, with interval 5000 and a last run at 10000, timestamp 14999 returns
			// null and 15000 runs.
			if (timestamp < lastAccessTime + interval || processor == null) {
				return null;
			}
		}
		lastAccessTime = timestamp;
		return processor.process(timestamp);
	}
}
