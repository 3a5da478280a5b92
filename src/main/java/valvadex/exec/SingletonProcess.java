/*
 * Base for a worker thread that drains a bounded RequestQueue and hands each item to process. The
 * constructor names the thread, starts it and registers it with ShutdownManager. Producers choose
 * between add, which counts and drops an item the queue rejects, and addWait, which retries every
 * 10 ms until the item is accepted.
 */
package valvadex.exec;

import valvadex.agent.Logger;
import valvadex.util.IShutdown;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public abstract class SingletonProcess <V> extends Thread implements IShutdown {

	protected final RequestQueue<V> queue; 
	public int dropCount;

	public SingletonProcess(int qsize) {
		this(null,false,qsize);
	}
	public SingletonProcess(String name, boolean isDaemon,int qsize) {
		if(name==null)
			setName(ThreadUtil.getName(getClass()));
		else
			setName(name);
		this.queue=new RequestQueue<V>(qsize);
		setDaemon(isDaemon);
		start();
		ShutdownManager.add(this);
	}
	
	public int getQueueSize() {
		return queue.size();
	}
	public boolean isQueueFull() {
		return queue.size()==queue.getCapacity();
	}

	public RequestQueue<V> getQueue() {
		return queue;
	}

	/**
	 * Returns the number of drops since the previous call and zeroes the count.
	 */
	public int getDropCount() {
		int n = dropCount;
		dropCount=0;
		return n;
	}


	public void add(boolean sync, V p) {
		if(sync)
			addWait(p);
		else
			add(p);
	}
	
	public boolean add(V p) {
		boolean ok = queue.put(p);
		if (ok == false) {
			dropCount++;
		}
		return ok;
	}
	
	public void addWait(V p) {
		while(queue.put(p)==false){
			ThreadUtil.sleep(10);
		}
	}
	
	public void shutdown() {
		brun=false;
	}
	
	protected volatile boolean brun= true;
	
	private long lastlog=0;
	public final void run() {
		while(brun){
			final V p = queue.get();
			try {
				process(p);
			} catch (Throwable t) {
				// Failures are logged at most once per 10 s and any others are discarded, so the
				// loop goes on to the next item.
				long now=System.currentTimeMillis();
				if(now-lastlog>=10*1000L){
					lastlog=now;
					Logger.println(getClass(), t);
				}
			}
		}
		close();
	}

	protected void close() {
	}

	abstract protected void process(V p) throws Exception;
}
