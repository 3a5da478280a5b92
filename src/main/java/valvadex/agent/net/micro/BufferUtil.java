package valvadex.agent.net.micro;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

public class BufferUtil {

	/**
	 * The bytes are already framed by the caller.
	 */
	public static void writeFlush(Channel channel, byte[] b) {
		// The array is wrapped, not copied, so it must not change after this call.
		channel.writeAndFlush(Unpooled.wrappedBuffer(b));
	}
}
