/*
 * Keeps the agent's single TCP connection to the configured server. A daemon thread reconnects
 * with growing delays, and each connect performs a key-reset handshake before the socket is
 * published. Sender threads write framed packets through send and sendOneWay under one lock, while
 * Receiver pulls frames through read. A write or read failure calls close, which nulls the socket;
 * the run loop then sees isOpen turn false and starts reconnecting. An optional tracker is told
 * the outcome of each open, send and read.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.util.ExceptionUtil;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H2;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class TcpSession extends Thread {

	private static TcpSession worker;

	/**
	 * The first call also starts the reconnect thread, so obtaining the instance is enough to
	 * begin connecting.
	 */
	public synchronized static TcpSession getInstance() {
		if (worker == null) {
			worker = new TcpSession();
			worker.setDaemon(true);
			worker.start();
		}
		return worker;
	}

	/**
	 * Clears the connection time and drops the streams and socket; isOpen depends only on whether
	 * socket is null.
	 */
	public void close() {
		last_connected_time = 0;
		FileUtil.close(din);
		FileUtil.close(dout);
		FileUtil.close(this.socket);
		this.socket = null;
		din = null;
		dout = null;
	}

	public boolean isOpen() {
		return socket != null;
	}

	/**
	 * Volatile because it is set and cleared from different threads and polled through isOpen by
	 * all of them.
	 */
	protected volatile Socket socket = null;
	DataInputX din = null;
	DataOutputX dout = null;
	public boolean newly_opened = false;
	public static long last_connected_time = 0;

	public boolean open() {
		if (isOpen()) {
			return true;
		}

		// Without a pcode no connection is attempted, and the run loop keeps retrying.
		if (secuMaster.PCODE == 0)
			return false;

		String host = null;

		host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		int so_timeout = conf.tcp_so_timeout;
		int connection_timeout = conf.tcp_connection_timeout;

		Socket conn = new Socket();
		try {
			conn.connect(new InetSocketAddress(host, port), connection_timeout);

			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));
			InetAddress local = conn.getLocalAddress();
			String localAddr = local.getHostAddress();
			// Called before keyReset below, which writes the agent's ONAME, IP and OID into the
			// handshake.
			secuMaster.decideAgentOnameOid(localAddr);

			// The read timeout is set before the handshake read, so a silent server also fails the
			// open.
			conn.setSoTimeout(so_timeout);

			try {
				out.write(keyReset());
				out.flush();
			} catch (DataIOException ie) {
				Logger.println("TcpSession", 10, "fail to reset the tcp session key " + host + ":" + port, ie);
				close();
				FileUtil.close(conn);
				track("open", false);
				return false;
			}

			byte[] data = readKeyReset(in);
			// An empty reply aborts the open; this includes a pcode mismatch, for which
			// readKeyReset returns null.
			if (ArrayUtil.isEmpty(data)) {
				FileUtil.close(in);
				FileUtil.close(out);
				FileUtil.close(conn);
				track("open", false);

				return false;
			}
			// The new key is installed before socket is assigned, so a thread that sees isOpen
			// become true already finds the key in place.
			CypherConf.updateNetCypherKey(data);
			din = in;
			dout = out;
			socket = conn;
			newly_opened = true;

			Logger.println("TcpSession", AnsiPrint.green("tcp connect to " + host + ":" + port + " pcode="
					+ secuMaster.PCODE + " ip=" + IPUtil.toString(secuMaster.IP) + " oname=" + secuMaster.ONAME));
			openlog = 0;
			// 세션이 연결되면, 연결된 시간
			last_connected_time = System.currentTimeMillis();
			track("open", true);

			return true;

		} catch (Throwable e) {
			// Logs only the first five failures in a row; a successful open resets openlog to 0.
			if (openlog++ < 5) {
				Logger.println("A110", 10, e.getMessage() + " " + host + ":" + port);
			}
			track("open", false);

            close();
			FileUtil.close(conn);
			return false;
		}
	}

	/**
	 * Exceptions from the tracker are printed and swallowed so they do not break the connection
	 * path.
	 */
	private void track(String action, boolean success) {
		if (tracker != null) {
			try {
				tracker.process(action, success);
			} catch (Exception e) {
				ExceptionUtil.printStackTrace(e);
			}
		}
	}

	private long openlog = 0;

	public void waitForConnection() {
		while (!isOpen()) {
			ThreadUtil.sleep(100);
		}
	}

	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			// During shutdown an open connection is closed and reconnecting pauses, with a recheck
			// every 5 seconds.
			if (conf.shutdown) {
				if (isOpen()) {
					close();
				}
				ThreadUtil.sleep(5000);
				continue;
			}

			// 5 times 1sec
			for (int i = 0; i < 5; i++) {
				if (isOpen())
					break;
				if (open() == false) {
					ThreadUtil.sleep(1000);
					continue;
				}
			}
			// 5 times 5 sec
			for (int i = 0; i < 5; i++) {
				if (isOpen())
					break;
				if (open() == false) {
					ThreadUtil.sleep(5000);
					continue;
				}
			}
			// then every 60 sec until connected
			while (isOpen() == false) {
				if (open() == false) {
					ThreadUtil.sleep(60000);
					continue;
				}
			}
			// during open
			while (isOpen() && conf.shutdown == false) {
				// Once the socket is closed elsewhere, this loop exits and the schedule restarts
				// from the 1-second attempts.
				ThreadUtil.sleep(5000);
			}
		}
	}

	/**
	 * Reads the reply header (version and code bytes, pcode, oid and transfer key), then a
	 * length-prefixed payload capped at 1024 bytes; only the pcode is compared with this agent's.
	 */
	protected byte[] readKeyReset(DataInputX in) {
		try {
			in.readByte(); // ver
			in.readByte(); // code
			long pcode = in.readLong();
			long oid = in.readInt();
			int transfer_key = in.readInt();
			byte[] data = in.readIntBytes(1024);
			if (pcode == SecurityMaster.getInstance().PCODE) {
				return data;
			} else {
				return null;
			}
		} catch (DataIOException e) {
			throw new DataIOException("License key or invalid agent version error(fail key)", e);
		}
	}

	/**
	 * Builds the handshake frame. The greeting, ONAME and IP are encrypted with the agent cypher
	 * when cypher_level is above 0, and they follow a header of 5, a code, PCODE, OID and a
	 * transfer key.
	 */
	protected byte[] keyReset() {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();
		byte[] msg = new DataOutputX().writeText("hello").writeText(StringUtil.nullToEmpty(secu.ONAME)).writeInt(secu.IP)
				.toByteArray();
		if (conf.cypher_level > 0) {
			msg = secu.cypher.encrypt(msg);
		}

		DataOutputX out = new DataOutputX();
		out.writeByte(5);

		int trkey = 0;
		// Level 128 uses code -1 with transfer key 0. Any other level uses code -3, and a nonzero
		// level packs bytes 1 and level/8 into the key; for example, 256 gives bytes 1, 32, 0, 0.
		if (conf.cypher_level == 128) {
			out.writeByte(-1);
		} else {
			out.writeByte(-3);

			if (conf.cypher_level == 0) {
				trkey = 0;
			} else {
				byte b0 = 1;
				byte b1 = (byte) (conf.cypher_level / 8);
				trkey = DataInputX.toInt(new byte[] { b0, b1, (byte) 0, (byte) 0 }, 0);
			}
		}

		out.writeLong(secuMaster.PCODE);
		out.writeInt(secuMaster.OID);
		out.writeInt(trkey);
		out.writeIntBytes(msg);

		out.flush();

		return out.toByteArray();
	}

	/**
	 * Both Sender threads write here; the frame is built outside the lock and written whole under
	 * it, so their frames do not interleave.
	 */
	private final Object sendLock = new Object();
	/**
	 * Largest payload that read accepts in one frame: 8 MiB.
	 */
	static final int READ_MAX = 8 * 1024 * 1024;

	/**
	 * Writes version 5, code, PCODE, oid, the current transfer key and length-prefixed bytes; any
	 * failure closes the session and returns false.
	 */
	public boolean send(int oid, byte code, boolean flush, byte[] b) {
		try {
			if (dout == null)
				return false;

			DataOutputX out = new DataOutputX();
			out.writeByte(5);
			out.writeByte(code);

			out.writeLong(secuMaster.PCODE);
			out.writeInt(oid);
			out.writeInt(CypherConf.TRANSFER_KEY);
			out.writeIntBytes(b);

			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush) {
					dout.flush();
				}
			}
			track("send", true);
			return true;
		} catch (Throwable t) {
			Logger.println("A111", 10, t);
			track("send", false);
			close();
			return false;
		}
	}

	Configure conf = Configure.getInstance();
	SecurityMaster secuMaster = SecurityMaster.getInstance();
	/**
	 * Shared result with code 0 and null data, returned whenever no valid frame was read.
	 */
	static TcpReturn empty = new TcpReturn();

	public TcpReturn read() {
		try {
			if (this.din == null) {
				// Brief sleep so that callers looping on read do not spin while disconnected.
				ThreadUtil.sleep(10);
				return empty;
			}
			TcpReturn out = new TcpReturn();
			din.readByte();
			out.code = din.readByte();
			out.pcode = din.readLong();
			out.oid = din.readInt();
			out.transfer_key = din.readInt();
			out.data = din.readIntBytes(READ_MAX);
			track("read", true);
			// Frames for another pcode are read in full and then discarded.
			if (out.pcode == secuMaster.PCODE) {
				return out;
			} else {
				return empty;
			}
		} catch (Throwable t) {
			Logger.println("A115", 10, "reader ", t);
			track("read", false);
			close();
			return empty;
		}
	}

	/**
	 * Alternate frame with header 10 and code 0 that carries the caller's pcode and licenseHash in
	 * place of oid and transfer key.
	 */
	public boolean sendOneWay(long pcode, long licenseHash, byte[] b, boolean flush) {
		try {
			if (dout == null)
				return false;

			DataOutputX out = new DataOutputX();
			out.writeByte(10);
			out.writeByte(0);

			out.writeLong(pcode);
			out.writeLong(licenseHash);
			out.writeIntBytes(b);

			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush) {
					dout.flush();
				}
			}
			track("sendoneway", true);
			return true;
		} catch (Throwable t) {
			Logger.println("A111", 10, t);
			track("sendoneway", false);
			close();
			return false;
		}
	}

	/**
	 * Optional callback that is told each action name and whether it succeeded; null disables
	 * tracking.
	 */
	private H2<String, Boolean> tracker;

	public void setTracker(H2<String, Boolean> tcpSessionTracker) {
		this.tracker = tcpSessionTracker;
	}

}
