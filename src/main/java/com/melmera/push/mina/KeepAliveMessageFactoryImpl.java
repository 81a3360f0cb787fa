/*
 * Builds and recognizes the heartbeat for MINA's keep-alive filter: a ping line as request and a
 * pong line as response, each handed out as a fresh IoBuffer over one shared byte array.
 */
package com.melmera.push.mina;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

/**
 * Heartbeat lines. The keep-alive filter stands before the codec, so they are raw IoBuffers.
 */
class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {
	private static final byte[] REQUEST = "ping\n".getBytes(StandardCharsets.UTF_8);
	private static final byte[] RESPONSE = "pong\n".getBytes(StandardCharsets.UTF_8);

	@Override
	public boolean isRequest(IoSession session, Object message) {
		// IoBuffer equality compares the remaining bytes, so only a buffer holding exactly ping
		// and its newline matches; a ping that arrives in one read with other bytes does not.
		return IoBuffer.wrap(REQUEST).equals(message);
	}

	@Override
	public boolean isResponse(IoSession session, Object message) {
		return IoBuffer.wrap(RESPONSE).equals(message);
	}

	@Override
	public Object getRequest(IoSession session) {
		return IoBuffer.wrap(REQUEST);
	}

	@Override
	public Object getResponse(IoSession session, Object request) {
		return IoBuffer.wrap(RESPONSE);
	}
}
