/*
 * TcpRequestMgr runs two of these daemon threads, which drain its shared queue onto the TcpSession
 * socket. Each item is encrypted, masked or passed through according to its flag's secure mask and
 * the configured cypher level, or sent as a one-way frame. Alongside, a time-sync request carrying
 * the agent clock is written once at start, then again whenever the shared last_time_sync is older
 * than the configured interval; Receiver handles the reply. Bytes and packs that are sent are
 * added to the manager's counters.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.exception.ExceptionAlert;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.net.NetFlag;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Sender extends Thread {

    Configure conf = Configure.getInstance();

    public Sender() {
        setDaemon(true);
    }

    /**
     * Static, so both sender threads share one sync timer, and either thread may issue the next
     * request.
     */
    static long last_time_sync = 0;

    public void run() {

        SecurityMaster secu = SecurityMaster.getInstance();
        TcpRequestMgr mgr = TcpRequestMgr.getInstance();
        TcpSession tcpSession = TcpSession.getInstance();

        byte[] b = null;

        // time sync request
        tcpSession.send(secu.OID, (byte) -2, true, DataOutputX.toBytes(DateUtil.currentTime()));

        // Snapshot used to notice a runtime change of cypher_level.
        int cypher_level = conf.cypher_level;
        while (true) {
            TcpRequestMgr.Data data = mgr.queue.get();
            
            // The item already taken from the queue waits here until the session reopens.
            while (tcpSession.isOpen() == false) 
                ThreadUtil.sleep(100);

            if (cypher_level != conf.cypher_level) {
                // 설정값이 바뀜.
                cypher_level = conf.cypher_level;
                // Closing makes TcpSession reconnect and redo the key reset under the new level;
                // this item is not sent.
                tcpSession.close();
                continue;
            }

            int len = 0;
            try {
                long now = System.currentTimeMillis();
                if (now > last_time_sync + conf.time_sync_interval_ms) {
                    last_time_sync = now;
                    tcpSession.send(secu.OID, (byte) -2, true, DataOutputX.toBytes(DateUtil.currentTime()));
                }

                // Flag 4 goes through sendOneWay with pcode and license hash instead of an oid,
                // and it skips the size check and the counters.
                if (data.flag == 4) {
                    tcpSession.sendOneWay(data.pcode, data.licenseHash, data.pack, data.flush);
                    continue;
                } else {
                    if (conf.cypher_level == 0) {
                        b = data.pack;
                        tcpSession.send(data.oid, data.flag, data.flush, b);
                        len = b.length;
                    } else {
                        switch (NetFlag.getSecureMask(data.flag)) {
                            case 1:
                                if (CypherConf.cypher != null) {
                                    b = data.pack;
                                    b = CypherConf.cypher.hide(b);
                                    tcpSession.send(data.oid, data.flag, data.flush, b);
                                    len = b.length;
                                }
                                break;
                            case 2:
                                if (CypherConf.cypher != null) {
                                    // fill to 0
                                    b = fill(data.pack, conf.cypher_level / 8);// 128/8=16,256/8=32
                                    // The block cipher receives data that fill has padded to a
                                    // multiple of cypher_level/8 bytes.
                                    b = CypherConf.cypher.encryptBlock(b);
                                    tcpSession.send(data.oid, data.flag, data.flush, b);
                                    len = b.length;
                                }
                                break;
                            default:
                                b = data.pack;
                                tcpSession.send(data.oid, data.flag, data.flush, b);
                                len = b.length;
                        }
                    }
                }
                // The size check runs after the write, so an oversized frame has already gone out;
                // it is then reported through ExceptionAlert and left out of the counters.
                if (len > conf.net_send_max_bytes ) {
                    String message = "Too big data - pcode=" + data.pcode + "; +oid=" + data.oid + ";PackType="
                            + data.packType + ";len=" + len +";";

                    ExceptionAlert.getInstance().alert(ExceptionAlert.NEW_OVERFLOW, message);
                    continue;
                }
                mgr.sendBytes += len;
                mgr.sendPack++;
            } catch (Throwable t) {
            	// Any failure skips the counters for this item, and the loop continues with the
            	// next one.
            	Logger.println("A117", 10, t);
                continue;
            }
        }
    }

    // 데이터 포멧에 맞게 다시 조정...
    private static byte[] fill(byte[] src, int fmtLen) {
        // Zero-pads src up to the next multiple of fmtLen. With 20 bytes and fmtLen 16 the
        // remainder is 4, so dest is 32 bytes ending in 12 zeros; an exact multiple is returned as
        // is.
        int remainder = src.length % fmtLen;
        if (remainder == 0) {
            return src;
        }
        byte[] dest = new byte[src.length + (fmtLen - remainder)];
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }

    private void errorOverflow(int oid, String message) {
        EventPack e = new EventPack();
        e.level = 30;
        e.time = DateUtil.currentTime();
        e.pcode = SecurityMaster.getInstance().PCODE;
        e.oid = oid;
        e.status = 2;
        e.title = "NEW_OVERFLOW";
        e.message = message;
        e.setUuid();
        DataPackSender.send(e.oid, e.getPackType(), DataOutputX.toBytes(e));
    }
}
