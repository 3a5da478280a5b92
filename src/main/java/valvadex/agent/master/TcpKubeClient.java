/*
 * Wraps one blocking TCP socket to the master agent and exchanges framed messages over it. Each
 * frame is the short 0xcafe followed by the payload written with writeIntBytes. read checks that
 * marker and reads the payload up to a configured maximum size. open must succeed before send or
 * read do anything, and a read failure closes the socket, so isOpen turns false and callers
 * reopen.
 */
package valvadex.agent.master;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.FileUtil;

public class TcpKubeClient {

	protected Socket socket = null;
	protected DataInputX din = null;
	protected DataOutputX dout = null;
	/**
	 * Read once when the class loads, so later changes to the configured limit have no effect
	 * here.
	 */
	protected static int READ_MAX = Configure.getInstance().net_receive_max_bytes_for_master;

	/**
	 * Returns false instead of throwing when not open or when writing fails; the socket stays open
	 * in that case.
	 */
	public boolean send(byte[] b) {
		try {
			if (dout == null)
				return false;
			
			dout.writeShort(0xcafe);
			dout.writeIntBytes(b);
			dout.flush();
			return true;
		} catch (Throwable t) {
			if(Configure.getInstance().debug){
				Logger.println("TcpKubeClient", -1, t.toString());
			}
			return false;
		}
	}

	public byte[] read() {
		try {
			if (din == null)
				return null;
			// A reply that doesn't start with the marker means the stream is out of step, so the
			// socket is closed instead of read further.
			if ((din.readUnsignedShort() == 0xcafe)) {
				return din.readIntBytes(READ_MAX);
			} else {
				Logger.println("TcpKubeClient", 10, "Maybe broken data protocol(0xCAFE err)");
			}
		} catch (Throwable t) {
			Logger.println("TcpKubeClient", -1, t.toString());
		}
		this.close();
		return null;
	}

	protected Configure conf = Configure.getInstance();
	
	private InetAddress localAddress;

	public String getLocalAddress() {
		if (localAddress == null) {
			return "0.0.0.0";
		}
		return localAddress.getHostAddress();
	}

	public boolean open(String host, int port) {
		Socket conn = new Socket();
		try {
			// Connecting waits at most 3000 ms; later reads time out after the configured socket
			// timeout, which read turns into null.
			conn.connect(new InetSocketAddress(host, port), 3000);
			conn.setSoTimeout(conf.tcp_socket_timeout_for_master);
			conn.setKeepAlive(true);
			localAddress = conn.getLocalAddress();

			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));

			// The fields are set only after all setup succeeds, so a failed open leaves them as
			// they were.
			din = in;
			dout = out;
			this.socket = conn;
			return true;
		} catch (Throwable e) {
			if (Configure.getInstance().debug) {
				Logger.println("TcpMasterClient", -1, host + ":" + port + " " + e.getMessage());
			}
			return false;
		}
	}

	public void close() {
		FileUtil.close(din);
		FileUtil.close(dout);
		FileUtil.close(this.socket);
		this.socket = null;
		this.din = null;
		this.dout = null;
	}

	public boolean isOpen() {
		return this.socket != null;
	}
}
