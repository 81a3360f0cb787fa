/*
 * Bridges MINA session events to Android. An opened session is posted to the Handler as message
 * what 0, with the session as obj. Each received message is rebroadcast as its toString text.
 */
package com.melmera.push.mina;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.melmera.push.IIIService;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class MinaHandler extends IoHandlerAdapter {
	private final Handler handler;

	public MinaHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void sessionOpened(IoSession session) {
		handler.obtainMessage(0, session).sendToTarget();
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		Log.i("tag", "Received message: " + message);
		Intent mIntent = new Intent();
		mIntent.setAction(IIIService.MESSAGE_ACTION);
		mIntent.putExtra("message", message.toString());
		// Keeps the broadcast to this app's package; IIIService.context must be set before the
		// first message arrives.
		mIntent.setPackage(IIIService.context.getPackageName());
		IIIService.context.sendBroadcast(mIntent);
	}
}
