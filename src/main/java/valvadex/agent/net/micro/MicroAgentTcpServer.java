package valvadex.agent.net.micro;

import java.util.List;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.concurrent.DefaultThreadFactory;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.micro.MicroRequestHandler;

/**
 * Listens on node_listen_port for micro agents. Each frame is the marker 0xcafe, an int length and
 * the body; the body goes with its channel to MicroRequestHandler, which replies in the same form.
 */
public class MicroAgentTcpServer {
	// Same cap as TcpSession.READ_MAX.
	static final int READ_MAX = 8 * 1024 * 1024;

	private static MicroAgentTcpServer instance;

	/**
	 * The first call binds the port; a failed bind is only logged and the instance remains.
	 */
	public static synchronized MicroAgentTcpServer getInstance() {
		if (instance == null) {
			instance = new MicroAgentTcpServer();
		}
		return instance;
	}

	private MicroAgentTcpServer() {
		final int port = Configure.getInstance().node_listen_port;
		// Netty's event loop threads are non-daemon unless the factory says otherwise.
		NioEventLoopGroup group = new NioEventLoopGroup(2, new DefaultThreadFactory("MicroAgentTcpServer", true));
		ServerBootstrap b = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new FrameDecoder());
					}
				});
		// Binding is asynchronous; the constructor returns before the port is open.
		b.bind(port).addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture f) {
				if (f.isSuccess()) {
					Logger.println("A0901", "micro agent server listening on " + f.channel().localAddress());
				} else {
					Logger.println("A0902", "micro agent server bind " + port + " failed: " + f.cause());
				}
			}
		});
	}

	static class FrameDecoder extends ByteToMessageDecoder {
		protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
			// The header is a 2-byte marker and a 4-byte big-endian length; wait until all 6 bytes
			// arrive.
			if (in.readableBytes() < 6)
				return;
			// get reads leave the reader index unmoved, so an incomplete frame is read again whole
			// on the next call.
			int start = in.readerIndex();
			int marker = in.getUnsignedShort(start);
			int len = in.getInt(start + 2);
			// A wrong marker or length means the stream cannot be resynchronised, so the peer is
			// dropped.
			if (marker != 0xcafe || len < 0 || len > READ_MAX) {
				in.skipBytes(in.readableBytes());
				ctx.close();
				return;
			}
			// For example, a len of 100 needs 106 readable bytes before anything is consumed.
			if (in.readableBytes() < 6 + len)
				return;
			in.skipBytes(6);
			byte[] body = new byte[len];
			in.readBytes(body);
			// The decoder emits nothing downstream; the handler gets the channel so its reply
			// reaches the same peer.
			MicroRequestHandler.getInstance().add(new NetData(ctx.channel(), body));
		}

		/**
		 * Any error in the pipeline drops the connection.
		 */
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			ctx.close();
		}
	}
}
