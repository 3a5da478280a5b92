/*
 * Provides a shared pool of 20 daemon-style worker threads for fire-and-forget tasks.
 */
package valvadex.agent.util;

import java.util.concurrent.ThreadPoolExecutor;

import valvadex.agent.Logger;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class SimpleThreadUtil {


	final static int POOL_SIZE = 20;
	static ThreadPoolExecutor exec = ThreadUtil.createExecutor("Simplethread", POOL_SIZE, 0, true);
	
	
	public static void runAsync(Runnable runnable) {
		// When all 20 threads are busy the task is dropped rather than queued, and the caller is
		// not told.
		if(exec.getActiveCount() >= POOL_SIZE) {
			return;
		}
		exec.execute(runnable);
	}
	
	public static void main(String[] args) {
		
		for (int i = 0; i < 20; i++) {
			final int x = i;
			Logger.println("STU25", "exec.getActiveCount()=" + exec.getActiveCount());
			SimpleThreadUtil.runAsync( new Runnable() {
				public void run() {
					Logger.println("STU30", DateUtil.timestamp() + " exec " + x );
					ThreadUtil.sleep(1000);
					
				}
			});
		}
		ThreadUtil.sleep(10000);
		
	}
}
