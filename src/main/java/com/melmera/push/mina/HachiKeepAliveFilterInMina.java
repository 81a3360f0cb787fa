/*
 * Configures MINA's keep-alive filter to send heartbeat requests when a session is idle in both
 * directions, with a 10-second interval and a 10-second timeout. Timeouts go to ExceptionHandler,
 * which ignores them.
 */
package com.melmera.push.mina;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class HachiKeepAliveFilterInMina extends KeepAliveFilter {
	/******* Configure parameter section ********** */
	// INTERVAL的间隔,总通讯是这个间隔的2倍
	private static final int INTERVAL = 10;
	// 超时超时时间,总超时是这个间隔的2倍
	private static final int TIMEOUT = 10;

	// 构造函数
	public HachiKeepAliveFilterInMina(KeepAliveMessageFactory messageFactory) {
		/** 新建一个心跳包过滤器,IdleStatus.BOTH_IDLE表示双向同时空闲，*/
		super(messageFactory, IdleStatus.BOTH_IDLE, new ExceptionHandler(), TIMEOUT, INTERVAL);
	}

	public HachiKeepAliveFilterInMina() {
		/** 新建一个心跳包过滤器,IdleStatus.BOTH_IDLE表示双向同时空闲，10秒，10秒 */
		super(new KeepAliveMessageFactoryImpl(), IdleStatus.BOTH_IDLE, new ExceptionHandler(), TIMEOUT, INTERVAL);
		// Stops idle events from reaching later filters and the handler once the keep-alive filter
		// has handled them.
		setForwardEvent(false);
	}
}
