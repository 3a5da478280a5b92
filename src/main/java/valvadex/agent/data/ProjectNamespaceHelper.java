/*
 * Routes copies of this agent's packs to other projects that ConfbaseClient maps by namespace to a
 * license string. Each license becomes a cached Pinfo holding its project code and access-key
 * hash. A pack is copied by serializing and reading it back, given that project code, and queued
 * on TcpRequestMgr with byte 4 and the hash. A daemon thread drains textQueue in batches of up to
 * 100 records and fans each batch out to namespaces registered by addNamespace within the last
 * hour. onNewNamespace repeats a ParamPack per namespace, on every call for five minutes and then
 * at most once a minute.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.confbase.ConfbaseClient;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.License;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.RequestQueue;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class ProjectNamespaceHelper extends Thread {
    /**
     * Declared above the constants below because their constructors register here and static
     * initializers run in text order.
     */
    private static IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<HashedData>();
    public static HashedData CONTAINER_ID = new HashedData((byte) 60 ,1000);
    public static HashedData CONTAINER_IMAGE = new HashedData((byte) 62 ,1000);
    public static HashedData CONTAINER_COMMAND = new HashedData((byte) 64 ,500);

    /**
     * Same per-type dedupe as DataTextAgent.HashedData, but it feeds this class's textQueue, so
     * these texts reach only namespaces active in the last hour.
     */
    public static class HashedData {
        private byte type;
        private final IntLinkedSet sent;

        public HashedData(byte type, int n) {
            this.type = type;
            this.sent = new IntLinkedSet().setMax(n);
            hashedDataTable.put(type, this);
        }

        public void add(int hash, String text) {
            if (sent.contains(hash)== false) {
                sent.put(hash);
                getInstance().addTextReq(type, hash, text);
            }
        }
        public void add(int hash, StackTraceElement text) {
            if (sent.contains(hash)== false) {
                sent.put(hash);
                getInstance().addTextReq(type, hash, text.toString());
            }
        }
        
        public void add(int hash, int cipher, byte[] p1, byte[] p2) {
            if (sent.contains(hash)== false) {
                sent.put(hash);
                getInstance().addTextReq(type, hash, cipher, p1, p2);
            }
        }
    }

    private RequestQueue<TextPack.TextRec> textQueue = new RequestQueue<TextPack.TextRec>(100);

    public void addTextReq(byte type, int hash, String text) {
        textQueue.put(new TextPack.TextRec(type, hash, text));
    }

    public void addTextReq(byte type, int hash, int cipher, byte[] p1, byte[] p2) {
        textQueue.put(new TextPack.TextRec(type, hash, new TextPack.SqlParam(cipher, p1, p2)));
    }

    /**
     * Unlike HashedData.add, this goes to DataTextAgent rather than textQueue and never skips
     * repeats.
     */
    public static int send(byte type, String text) {
        int hash = HashUtil.hash(text);
        DataTextAgent.getInstance().add(type, hash, text);
        return hash;
    }

    public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);

    private static ProjectNamespaceHelper worker;

    /**
     * Synchronized lazy start of the single daemon worker; the private constructor leaves this as
     * the only way to get one.
     */
    public synchronized static ProjectNamespaceHelper getInstance() {
        if (worker == null) {
            worker = new ProjectNamespaceHelper();
            worker.setDaemon(true);
            worker.start();
        }
        return worker;
    }

    private ProjectNamespaceHelper() {
    }

    // Cache
    static class Pinfo {
        long pcode;
        long accessKeyHash;
    }

    /**
     * Entries are built by create from the license string: pcode from License.getKey and the
     * 64-bit access-key hash of the same string.
     */
    private StringKeyLinkedMap<Pinfo> pinfoCache = new StringKeyLinkedMap<Pinfo>() {
        protected Pinfo create(String lic) {
            License.Key k = License.getKey(lic);
            Pinfo pinfo = new Pinfo();
            pinfo.pcode = k.pcode;
            pinfo.accessKeyHash = HashUtil.accessKeyHash64(lic);
            return pinfo;
        }
    };

    /**
     * Maps a namespace to the DateUtil.currentTime of its last addNamespace call. Entries are
     * never removed; they are only skipped once older than an hour.
     */
    private StringKeyLinkedMap<Long> namespaceLookup = new StringKeyLinkedMap<Long>();

    /**
     * Raw bytes are queued unchanged with pack type 0. A namespace with no mapped license is
     * dropped silently.
     */
    public void send(String ns, byte[] bytes) {
        Pinfo pinfo = getLicense(ns);
        if (pinfo != null) {
            TcpRequestMgr.getInstance().add((byte) 4, true, pinfo.pcode, (short) 0, bytes, pinfo.accessKeyHash);
        }
    }

    static SecurityMaster secuMaster = SecurityMaster.getInstance();
    private final static long NODE_PERF_UPLOAD_LIMIT = 1000 * 60 * 60L;
    private final static int MAX_TEXT_RECORDS = 100;

    private StringKeyLinkedMap<ClonePackReSender> onNewNamespaceLookup;

    /**
     * Returns null when the namespace has no license mapping, which callers treat as not a project
     * namespace.
     */
    private Pinfo getLicense(String ns) {
        String l = ConfbaseClient.getInstance().ns2licenseMap.getText(ns);
        if (l != null) {
            return pinfoCache.intern(l);
        }
        return null;
    }

    public boolean send(String ns, AbstractPack t) {
        Pinfo pinfo = getLicense(ns);
        if (pinfo != null) {
            // The byte round trip yields a separate copy, so setting pcode leaves the caller's
            // pack untouched.
            AbstractPack clonePack = (AbstractPack) new DataInputX(DataOutputX.toBytes(t)).readPack();
            clonePack.pcode = pinfo.pcode;
            TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode, clonePack.getPackType(),
                    DataOutputX.toBytes(clonePack), pinfo.accessKeyHash);
            return true;
        }
        return false;
    }


    /**
     * Example: a namespace added at 10,000 ms is served until now reaches 3,610,000, then skipped
     * until addNamespace refreshes it. Each served namespace gets its own clone, with its own
     * project code and the original oid.
     */
    public void send(AbstractPack pack) {
        long now = DateUtil.currentTime();
        StringEnumer keyEnum = namespaceLookup.keys();
        while (keyEnum.hasMoreElements()) {
            String key = keyEnum.nextString();
            long lastupdated = namespaceLookup.get(key);
            if (now - lastupdated < NODE_PERF_UPLOAD_LIMIT) {
                Pinfo pinfo = getLicense(key);
                if (pinfo != null) {
                    AbstractPack clonePack = (AbstractPack) new DataInputX(DataOutputX.toBytes(pack)).readPack();
                    clonePack.pcode = pinfo.pcode;
                    clonePack.oid = pack.oid;
                    TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode, clonePack.getPackType(),
                            DataOutputX.toBytes(clonePack), pinfo.accessKeyHash);
                }
            }
        }
    }

    public void addNamespace(String ns) {
        namespaceLookup.put(ns, DateUtil.currentTime());
    }

    public void addText(byte type, int hash, String text) {
        textQueue.put(new TextPack.TextRec(type, hash, text));
    }

    /**
     * Each cycle starts a fresh pack and collects records until 100 are taken or get(1000) returns
     * null, so a batch closes after at most one idle wait. Empty batches are not sent.
     */
    public void run() {
        while (true) {
            try {
                TextPack bufferPack = new TextPack();
                bufferPack.time = DateUtil.currentTime();
                bufferPack.oid = secuMaster.OID;

                TextPack.TextRec r;
                for (int i = 0; i < MAX_TEXT_RECORDS; i++) {
                    r = textQueue.get(1000);
                    if (r == null) {
                        break;
                    }
                    bufferPack.records.add(r);
                }

                if (bufferPack.records.size() > 0) {
                        send(bufferPack);
                }

            } catch (Throwable t) {
                // Errors are logged and the loop continues.
                Logger.println("A30", 10, t);
            }
        }
    }

    /**
     * A namespace the configuration marks as basic is never a project, even if a license is
     * mapped.
     */
    public boolean isNamespaceProject(String ns) {
        if (Configure.getInstance().isNamespaceBasic(ns) == true) {
            return false;
        } else {
            if (getLicense(ns) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the agent's own project code for a null, empty or unmapped namespace.
     */
    public long getProjectCode(String namespace) {
        if (namespace != null && namespace.length() > 0) {
            Pinfo pinfo = getLicense(namespace);
            if (pinfo != null) {
                return pinfo.pcode;
            }
        }
        return SecurityMaster.getInstance().PCODE;
    }

    /**
     * Holds one cloned pack and throttles its resends. send queues it on every call until timeout
     * ms after construction, then at most once a minute.
     */
    static class ClonePackReSender {
        private AbstractPack clonePack;
        private long licenseHash;

        private long timeout;
        private long start;
        private long lastSendTime;

        public ClonePackReSender(AbstractPack clonePack, long licenseHash, long timeout) {
            this.clonePack = clonePack;
            this.licenseHash = licenseHash;
            this.start = DateUtil.systime();
            this.lastSendTime = this.start;
            this.timeout = timeout;
        }
        public void send() {
            long now = DateUtil.systime();
            if (now - start < timeout) {
                lastSendTime = now;
                TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode, clonePack.getPackType(),
                        DataOutputX.toBytes(clonePack), licenseHash);
            } else {
                // 이때는 한 분간 한번 전송.
                if (now - lastSendTime < 60000L)
                    return;

                // Example: last send at 125,000 ms (minute 2) and now 185,500 ms; 60,500 ms have
                // passed and minute 3 is later, so it sends.
                long nowToMin = now / 60000L;
                long lastSendTimeToMin = this.lastSendTime / 60000L;
                if (nowToMin > lastSendTimeToMin) {
                    lastSendTime = now;
                    TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode, clonePack.getPackType(),
                            DataOutputX.toBytes(clonePack), licenseHash);
                }
            }
        }
    }


    /**
     * The map and its create are built on the first call, and create captures that call's info.
     * Every namespace's clone, including ones first seen later, therefore comes from the first
     * ParamPack.
     */
    public void onNewNamespace(final ParamPack info) {
        if (onNewNamespaceLookup == null) {

            onNewNamespaceLookup = new StringKeyLinkedMap<ClonePackReSender>() {
                @Override
                protected ClonePackReSender create(String ns) {
                    Pinfo pinfo = getLicense(ns);
                    if (pinfo != null) {
                        AbstractPack clonePack = (AbstractPack) new DataInputX(DataOutputX.toBytes(info)).readPack();
                        clonePack.pcode = pinfo.pcode;
                        clonePack.oid = info.oid;

                        // 300,000 ms gives five minutes of sending on every call.
                        ClonePackReSender re = new ClonePackReSender(clonePack, pinfo.accessKeyHash, 1000 * 60 * 5);
                        return re;
                    }
                    return null;
                }
            };
        }
        // create returns null for a namespace without a license, hence the null check.
        for (String ns: ConfbaseClient.getInstance().ns2licenseMap.keyArray()) {
            ClonePackReSender re = onNewNamespaceLookup.intern(ns);
            if (re != null)
                re.send();
        }
        

    }
    
    private LongKeyLinkedMap<Long> accessKeyHashCache = new LongKeyLinkedMap<Long>();
    /**
     * On a miss, the whole cache is rebuilt from ns2licenseMap before looking again. A pcode still
     * absent returns 0, and each later miss for it repeats the rebuild.
     */
    public long getLicenseHash(long pcode) {
        if (pinfoCache == null) {
            return 0;
        }
        if (accessKeyHashCache.containsKey(pcode) == false) {
            populateAccessKeyHashCache();
        }
        return accessKeyHashCache.containsKey(pcode)? accessKeyHashCache.get(pcode) : 0;
    }

    /**
     * Maps each license's pcode to its access-key hash; when two licenses share a pcode, the one
     * enumerated last wins. Entries are added but never removed.
     */
    private void populateAccessKeyHashCache() {
        StringKeyLinkedMap.StringKeyLinkedEntry<Value> en;
        Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<Value>> entries = ConfbaseClient.getInstance().ns2licenseMap.entries();
        while (entries.hasMoreElements()) {
            en = entries.nextElement();
            String namespace = en.getKey();
            String license = en.getValue().toString();
            Pinfo pinfo = pinfoCache.intern(license);
            accessKeyHashCache.put(pinfo.pcode, pinfo.accessKeyHash);
        }
    }

}
