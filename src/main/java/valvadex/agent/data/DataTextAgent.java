/*
 * Collects text records into one TextPack on a single daemon thread and flushes it through
 * DataPackSender.send in three cases: about 100 K characters are buffered; data has waited 5
 * seconds while TcpSession.last_connected_time is positive; or the hour or conf.text_reset
 * changes. Producers go through the HashedData constants, which skip hashes already queued for
 * their type, or through the static send, which never skips. A reset clears every HashedData set
 * so texts go out again, then runs each Runnable in resets.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.net.TcpSession;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;

public class DataTextAgent extends Thread {

	private static DataTextAgent instance;

	/**
	 * Synchronized so only one worker is created and started; it is a daemon, so it never keeps
	 * the JVM alive.
	 */
	public synchronized static DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	private RequestQueue<TextPack.TextRec> queue = new RequestQueue<TextPack.TextRec>(100);

	public void add(byte type, int hash, String text) {
		queue.put(new TextPack.TextRec(type, hash, text));
	}
	public void add(byte type, int hash, int cipher, byte[] p1, byte[] p2) {
		queue.put(new TextPack.TextRec(type, hash, new TextPack.SqlParam(cipher, p1, p2)));
	}
    
	TextPack bufferPack = new TextPack();
	int bufferedLength = 0;
	/**
	 * Compared against summed String lengths, so the limit is 102,400 characters, not bytes.
	 */
	final static int BUFFERED_MAX = 1024 * 100;

    /**
     * Sets are cleared before the callbacks run, so a text re-added by a callback is queued again
     * rather than skipped.
     */
    public void reset() {
    	Enumeration<HashedData> e1 = hashedDataTable.values();
        while (e1.hasMoreElements()) {
            HashedData h = e1.nextElement();           
           h.sent.clear();
        }
        
        Enumeration<Runnable> en = resets.values();
        while (en.hasMoreElements()) {
            Runnable r = en.nextElement();
            r.run();
        }
    }
    
    
	/**
	 * Integer division gives the hour index since the epoch, e.g. 7,250,000 ms yields 2. The reset
	 * check fires when this index changes.
	 */
	private long getHourUnit(long now) {
		return now / 3600000L;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset = conf.text_reset;
		long last_reset_timeunit = getHourUnit(DateUtil.now());
		while (true) {
			// A null result skips buffering but still reaches the time checks, so timed flushes
			// and resets happen even when no text arrives.
			TextPack.TextRec r = this.queue.get(1000);
			try {
				if (r != null) {
					bufferPack.records.add(r);
					bufferedLength += r.text.length();
					if (bufferedLength >= BUFFERED_MAX) {
						send();
					}
				}
				long now = DateUtil.now();
				if (TcpSession.last_connected_time > 0 && bufferedLength > 0) {
					if (now - last_sent >= 5000L) {
						send();
					}
				} else {
					// While the buffer is empty or no connection time is set, last_sent follows
					// the clock, so the 5-second wait starts near the first buffered record, not
					// the last flush.
					last_sent = now;
				}
				long today_reset_timeunit = getHourUnit(now);
				// Pending records are flushed before the dedupe sets are cleared.
				if (last_reset_timeunit != today_reset_timeunit || text_reset != conf.text_reset) {
					last_reset_timeunit = today_reset_timeunit;
					text_reset = conf.text_reset;
					if (bufferedLength > 0) {
						send();
					}
					reset();
				}
			} catch (Throwable e) {
				// A failure is recorded in a system property instead of ending the loop, so
				// draining continues.
				System.setProperty("valvadex.error.text", DateUtil.timestamp() + " " + e);
			}
		}
	}

	long last_sent = DateUtil.now();

	/**
	 * Called only from run. Stamps and sends the pack, then swaps in an empty pack and zero length
	 * so the next record starts a new batch.
	 */
	private void send() {
		last_sent = DateUtil.now();
		bufferPack.time = System.currentTimeMillis();
		bufferPack.pcode = SecurityMaster.getInstance().PCODE;
		bufferPack.oid = SecurityMaster.getInstance().OID;
		bufferPack.onode = Configure.getInstance().ONODE;

		DataPackSender.send(SecurityMaster.getInstance().OID, bufferPack.getPackType(), DataOutputX.toBytes(bufferPack));

		bufferPack = new TextPack();
		bufferedLength = 0;
	}

	/**
	 * Must be declared above the HashedData constants: each constructor registers itself here and
	 * static initializers run in text order. Keyed by type, so a duplicate type would replace the
	 * earlier entry in reset.
	 */
	private static IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<HashedData>();
	public static HashedData DBC = new HashedData((byte) 3, 1000);
	private static HashedData METHOD = new HashedData((byte) 6, 5000);
	public static HashedData HTTPC_URL = new HashedData((byte) 4, 2000);
	public static HashedData HTTPC_HOST = new HashedData((byte) 10, 2000);

	public static HashedData ERROR = new HashedData((byte) 5, 1000);
	public static HashedData SERVICE = new HashedData((byte) 1, 2000);
	public static HashedData SQL = new HashedData((byte) 2, 2000);
	public static HashedData STACK = new HashedData((byte) 7, 20000);
	public static HashedData MESSAGE = new HashedData((byte) 11, 2000);
	public static HashedData USERAGENT = new HashedData((byte) 9, 1000);
	public static HashedData REFERER = new HashedData((byte) 8, 1000);
	public static HashedData LOGIN = new HashedData((byte) 18, 1000);
    public static HashedData SQL_PARAM = new HashedData((byte) 19 ,1000);
    public static HashedData HTTP_DOMAIN = new HashedData((byte) 20 ,1000);
	
    public static HashedData MTRACE_SPEC = new HashedData((byte) 53 ,1000);
	public static HashedData MTRACE_CALLER_URL = new HashedData((byte) 54 ,2000);

	public static HashedData ADDIN_AID_NAME = new HashedData((byte) 55 ,500);
	public static HashedData ADDIN_CID_NAME = new HashedData((byte) 56 ,200);
	
	public static HashedData KUBE_COUNT = new HashedData((byte) 59 ,200);
	public static HashedData PODNAME = new HashedData((byte) 61 ,1000);
	public static HashedData CONTAINER_ID = new HashedData((byte) 60 ,1000);
	public static HashedData CONTAINER_IMAGE = new HashedData((byte) 62 ,1000);
	public static HashedData CONTAINER_COMMAND = new HashedData((byte) 64 ,500);
	public static HashedData REPLICASETNAME = new HashedData((byte) 65 ,1000);
	public static HashedData NAMESPACE = new HashedData((byte) 66 ,1000);
	
    public static class HashedData {
        private byte type;
        private final IntLinkedSet sent;

        public HashedData(byte type, int n) {
            this.type = type;
            // The set is capped by setMax(n); a hash no longer in it is queued again on its next
            // add.
            this.sent = new IntLinkedSet().setMax(n);
            hashedDataTable.put(type, this);
        }

        public void add(int hash, String text) {
            // The hash is marked before queuing, so repeats send the text once until reset clears
            // the set.
            if (sent.contains(hash)== false) {
                sent.put(hash);
                getInstance().add(type, hash, text);
            }
        }
        public void add(int hash, StackTraceElement text) {
            if (sent.contains(hash)== false) {
                sent.put(hash);
                getInstance().add(type, hash, text.toString());
            }
        }
        
        public void add(int hash, int cipher, byte[] p1, byte[] p2) {
            if (sent.contains(hash)== false) {
                sent.put(hash);
                getInstance().add(type, hash, cipher, p1, p2);
            }
        }
    }

    /**
     * No dedupe: every call queues the text. The returned hash lets callers refer to it.
     */
    public static int send(byte type, String text) {
        int hash = HashUtil.hash(text);
        getInstance().add(type, hash, text);
        return hash;
    }

    /**
     * Named callbacks that reset runs after clearing the dedupe sets, capped by setMax(20).
     */
    public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);
}
