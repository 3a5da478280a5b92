/*
 * Runs as a daemon loop that reads each frame from the shared TcpSession. A time-sync reply
 * updates the agent's server clock. Other frames have their transport protection removed according
 * to the configured cypher level and are decoded into a pack for the ControlHandler queue. It
 * reads only while the session is open and leaves reconnection to TcpSession.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.control.ControlHandler;
import valvadex.io.DataInputX;
import valvadex.net.NetFlag;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Receiver extends Thread {
    TcpSession session = TcpSession.getInstance();
    Configure conf = Configure.getInstance();

    public Receiver() {
        setDaemon(true);
    }

    public void run() {

        SecurityMaster secu = SecurityMaster.getInstance();

        while (true) {
            // Polls every 50 ms until TcpSession has a socket.
            if (session.isOpen() == false) {
                ThreadUtil.sleep(50);
                continue;
            }
            try {
                TcpReturn out = session.read();
                // time sync reply
                if (out.code == -2) {
                    // Code -2 answers the sync request that Sender writes: the payload first
                    // echoes the agent time Sender sent, then gives the server time.
                    DataInputX in = new DataInputX(out.data);
                    long prevAgentTime = in.readLong();
                    long serverTime = in.readLong();

                    long now = System.currentTimeMillis();

                    // Round trip of the sync request: a request stamped at 1000 and answered at
                    // 1150 gives 150 ms, which passes the check below.
                    long turnaroundTime = now - prevAgentTime;

                    // 네트워크 지연으로 시간 추정이 안되는 경우에는 동기화 하지 않는다.
                    if (turnaroundTime < 200) {
                        DateUtil.setServerTime(serverTime, 1.0d);
                    }
                    continue;
                }

                if (conf.cypher_level > 0) {
                    // Frames whose transfer key differs from the current one are dropped before
                    // decoding.
                    if (out.transfer_key == CypherConf.TRANSFER_KEY) {
                        switch (NetFlag.getSecureMask(out.code)) {
                            case 1:
                                if (CypherConf.cypher != null) {
                                    out.data = CypherConf.cypher.hide(out.data);
                                }
                                break;
                            case 2:
                                if (CypherConf.cypher != null) {
                                    out.data = CypherConf.cypher.decrypt(out.data, 0, out.data.length);
                                }
                                break;
                            default:
                        }
                    } else {
                        continue;
                    }
                }
                // Null or empty data, as in the shared empty result that read returns on a
                // mismatch or an error, produces no pack.
                if (ArrayUtil.isEmpty(out.data) == false) {
                    ControlHandler.getInstance().add(new DataInputX(out.data).readPack());
                }
            } catch (Throwable t) {
                // Exceptions here come from decoding or dispatch, since read catches its own; they
                // are logged and the loop goes on.
                Logger.println("A116", 10, t.toString());
            }
        }
    }
}
