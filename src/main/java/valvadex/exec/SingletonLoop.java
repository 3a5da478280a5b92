/*
 * Base for a background thread that calls process repeatedly, sleeping interval ms (1000 by
 * default) between calls, until shutdown clears the volatile flag. close then runs once on the
 * loop thread.
 */
package valvadex.exec;

import valvadex.agent.Logger;
import valvadex.util.IShutdown;
import valvadex.util.ThreadUtil;

public abstract class SingletonLoop extends Thread implements IShutdown  {
	public void shutdown() {
		brun=false;
	}

	private volatile boolean brun= true;
	private long interval= 1000L;
	
	public SingletonLoop setInterval(long interval){
		this.interval = interval;
		return this;
	}
	
	public final void run() {
		ShutdownManager.add(this);
		while (brun) {
			try {
				process();
			} catch (Throwable t) {
				Logger.println(getClass(), t);
			}
			ThreadUtil.sleep(interval);
		}
		close();
	}

	protected void close() {
	}

	protected abstract void process() throws Exception;
}
