/*
 * Owns the outbound two-tier queue that producers fill and two Sender threads drain, and starts
 * the Receiver that reads replies. Ordinary packs go to the first tier and profile packs to the
 * second; when a put fails, the only effect is that sendDropped increases. Queue capacities follow
 * configuration: they are set at construction and again whenever ConfObserver runs the registered
 * callback.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.RequestDoubleQueue;

public class TcpRequestMgr {
    private static TcpRequestMgr instance;

    /**
     * The Sender threads started by the constructor also call this method; because it is static
     * synchronized, they block until construction returns and instance is set.
     */
    public synchronized static TcpRequestMgr getInstance() {
        if (instance == null) {
            instance = new TcpRequestMgr();
        }
        return instance;
    }

    /**
     * One queued frame: oid-based items use oid, one-way items use pcode and licenseHash, and flag
     * selects the path in Sender.
     */
    static class Data {
        byte flag;
        int oid;
        short packType;
        byte[] pack;
        public boolean flush;
        long pcode;
        long licenseHash;
    }

    protected Configure conf = Configure.getInstance();
    protected RequestDoubleQueue<Data> queue = new RequestDoubleQueue<Data>(conf.net_send_queue1_size,
                                                                                          conf.net_send_queue2_size);
    
    public long sendDropped;
    public long seq = 1, returnSeq;
    public long sendBytes;
    public long sendPack;

    public void add(byte flag, boolean flush, int oid, short packType, byte[] p) {
        Data d = new Data();
        d.flag = flag;
        d.oid = oid;
        d.packType = packType;
        d.pack = p;
        d.flush = flush;

        boolean ok = queue.put1(d);
        if (!ok) {
            sendDropped++;
        }
    }
    public void addProfile(byte flag, boolean flush, int oid, short packType, byte[] p) {
        Data d = new Data();
        d.flag = flag;
        d.oid = oid;
        d.packType = packType;
        d.pack = p;
        d.flush = flush;

        boolean ok = queue.put2(d);
        if (!ok) {
            sendDropped++;
        }
    }

    /**
     * Reports the cumulative drop count but resets only the byte and pack counters, so those cover
     * one reporting period.
     */
    public void logSelf(CounterPack1 cp) {
        cp.pack_dropped = sendDropped;
        sendBytes = 0;
        sendPack = 0;
    }

    /**
     * Field initializers, including the three threads declared below, run before this body, so the
     * threads exist when they are started here.
     */
    public TcpRequestMgr() {
        receiver.start();
        sender.start();
        sender2.start();
        ConfThread.valvadex(receiver);
        ConfThread.valvadex(sender);
        ConfThread.valvadex(sender2);

        queue.setCapacity(conf.net_send_queue1_size,conf.net_send_queue2_size);
        ConfObserver.add("TcpRequestMgr", new Runnable() {
            public void run() {
                queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
            }
        });
    }

    final Thread sender = new Sender();
    final Thread sender2 = new Sender();
    final Thread receiver = new Receiver();

    /**
     * Fills pcode and licenseHash instead of oid, which are the fields that Sender's one-way path
     * reads.
     */
    public void add(byte flag, boolean flush, long pcode, short packType, byte[] p, long licenseHash) {
        Data d = new Data();
        d.flag = flag;
        d.pcode = pcode;
        d.packType = packType;
        d.pack = p;
        d.flush = flush;
        d.licenseHash = licenseHash;
        boolean ok = queue.put1(d);
        if (!ok) {
            sendDropped++;
        }
    }

}
