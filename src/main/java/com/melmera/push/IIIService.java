/*
 * Keeps a long-lived Apache MINA socket connection to a push server while holding a partial wake
 * lock. onCreate loads device and user details plus host and port from the "3ispush" preferences,
 * and saves the device id back for the GCM classes. Each start schedules a reconnect check every
 * five minutes on a single Timer, and each connect sends the client details as JSON. When the MINA
 * handler posts the session back through the Handler, a ten-second heartbeat is added to the same
 * Timer. onDestroy cancels the Timer, disposes the connector and releases the wake lock.
 */
package com.melmera.push;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melmera.push.bean.IIISClient;
import com.melmera.push.mina.HachiKeepAliveFilterInMina;
import com.melmera.push.mina.MinaHandler;
import com.melmera.push.mina.MyTextLineCodecFactory;
import com.melmera.push.util.NetworkUtils;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 
 * The Service that submit info to mina server
 */
public class IIIService extends Service{
	
	private static String HOST="203.0.113.10";
	private static int PORT=9999;
	/**
	 * One Timer thread runs every task in turn, so a blocking connect attempt delays heartbeats
	 * until it returns.
	 */
	private final Timer timer=new Timer();
	private IoSession session=null;
	private IoConnector connector;
	private TimerTask connectTask;
	//device info
	public static String deviceId;
	public static long app_id;
	public static int uid=0;
	public static String telnum;
	public static String email;
    public static TelephonyManager telephonyManager;
    public static SharedPreferences pref ;
    public static Context context;
    //message action
    public static String MESSAGE_ACTION = "com.melmera.push.message";
    //wakelock
	private PowerManager.WakeLock mWakeLock;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		acquireWakeLock();//唤起设备
		context = this;
		pref = getSharedPreferences("3ispush",MODE_PRIVATE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephonyManager.getDeviceId();
		app_id = pref.getLong("app_id", 0);
		uid = pref.getInt("uid",0);
		telnum = pref.getString("telnum","");
		email = pref.getString("email","");
		// Stored host and port override the defaults. Because these fields are static, the
		// override also holds for later instances in the same process.
		HOST = pref.getString("host", HOST);
		PORT = pref.getInt("port", PORT);
		// Saving the device id lets GCMService and GCMIntentService read it from the same
		// preferences.
		pref.edit().putString("deviceId", deviceId).commit();
	}
	
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off; it is acquired
			// without a timeout and held until onDestroy.
			mWakeLock = pm.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE), "iiis");
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
			connectMina();
	}
	
	/**
	 * Creating connections
	 */
	private void connectMina() {
		TimerTask task =new TimerTask() {
			@Override
			public void run() {
				// Runs after 1 s and then every 300000 ms (5 × 60 × 1000). A connected session
				// makes it a no-op, and a network status of 0 skips the attempt.
				if (session==null || !session.isConnected()) {
                    try{
                        int status = NetworkUtils.getNetworkState(context);
                        if(status != 0){
                            initMina();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
				}
			}
		};
		// Cancelling the previous task keeps repeated onStart calls from stacking several
		// reconnect loops on the timer.
		if (connectTask != null) {
			connectTask.cancel();
		}
		connectTask = task;
		//每5分钟连一次
		timer.schedule(task, 1000,5*60*1000);
	}
	
	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Each message with what 0 adds a new heartbeat task for the session it carries;
				// the task cancels itself once that session is disconnected.
				final IoSession session = (IoSession) msg.obj;
				TimerTask task =new TimerTask() {
					@Override
					public void run() {
						if (session.isConnected()) {
							session.write("0");
						} else {
							cancel();
						}
					}
				};
				//每隔10秒写个0给服务器
				try {
					// Fixed-rate scheduling writes "0" about every 10000 ms and catches up on
					// missed runs after a delay, such as a blocked connect.
					timer.scheduleAtFixedRate(task,1000, 10000); 
				} catch (IllegalStateException e) {
					// the session opened as the service was destroyed, which cancelled the timer
				}
				break;

			default:
				break;
			}
		};
	};
	
	
	/**
	 * Initialize the Mina client IoConnection
	 */
	private void initMina() {
		if (connector != null) {
			connector.dispose();
		}
		connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(30 * 1000);

        // Filters are added in order, so incoming data passes keep-alive, then logging, then the
        // codec before it reaches the handler.
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        // keep-alive filter
        chain.addLast("keep-alive", new HachiKeepAliveFilterInMina());
        //log
        chain.addLast("loggingFilter", new LoggingFilter());
        // 设置编码过滤器
        chain.addLast("codec", new ProtocolCodecFilter(new MyTextLineCodecFactory()));
        connector.setHandler(new MinaHandler(handler));

        ConnectFuture future = connector.connect(new InetSocketAddress(HOST, PORT));
        Log.i("tag", HOST);
        Log.i("tag", PORT+"");
        // 等待连接创建完成
        future.awaitUninterruptibly();

        // awaitUninterruptibly blocks the timer thread for up to the 30 s connect timeout. If the
        // connect failed, getSession throws, and the catch in the timer task prints the error.
        session = future.getSession();
        session.setAttribute("deviceId",deviceId);
		//将device info转换成jsonString字符串写入
        IIISClient iiisClient = new IIISClient();
        iiisClient.app_id = app_id;
        iiisClient.deviceId = deviceId;
        iiisClient.uid = uid;
        iiisClient.telnum = telnum;
        iiisClient.email = email;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String params = objectMapper.writeValueAsString(iiisClient);
            // The first message on each new session is this JSON of the device and user details.
            session.write(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onDestroy() {
		// Cancelling the Timer drops every reconnect and heartbeat task; a later schedule call
		// then throws IllegalStateException, which the Handler catches.
		timer.cancel();
		if (connector != null) {
			connector.dispose();
		}
        releaseWakeLock();
		super.onDestroy();
	}

}
