package valvadex.agent.net.micro;

import io.netty.channel.Channel;

/**
 * One request body from a micro agent, with the channel its reply goes back on.
 */
public class NetData {
	public Channel channel;
	public byte[] data;

	/**
	 * Keeps the channel and array as passed; no copy is made.
	 */
	public NetData(Channel channel, byte[] data) {
		this.channel = channel;
		this.data = data;
	}
}
