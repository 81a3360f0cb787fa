/*
 * Handles keep-alive response timeouts by doing nothing, so a missed heartbeat reply never closes
 * or alters the session.
 */
package com.melmera.push.mina;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

class ExceptionHandler implements KeepAliveRequestTimeoutHandler {
	@Override
	public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
	}
}
