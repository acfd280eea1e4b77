/*
 * Turns the "time" extra, given in seconds, into two alarms: a one-shot ACTION broadcast when the
 * period ends, and a broadcast to Alarm repeating every INTERVAL from now. The service keeps no
 * state of its own.
 */
package com.zalrofen.gis;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 定位服务：Footprint 以定时时长（秒，extra "time"）启动它。它排好两个闹钟，请求码与 flags 都是 0，
 * 与 Footprint.closeService 取消时用的一致：
 * 到时发出广播 ACTION（足迹界面开着时据此关闭足迹），
 * 并从现在起每隔 INTERVAL 广播给 Alarm（轮询，由 Alarm 记录一次位置）。
 */
public class LocationService extends Service {

	/** 定时结束的广播，Footprint 注册接收 */
	static final String ACTION = "com.android.TongDaAdv.SENDBROADCAST";
	/** 记录位置的间隔：5 分钟 */
	static final long INTERVAL = 5 * 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int time = intent == null ? 0 : intent.getIntExtra("time", 0);
		long now = Compare_Time.getLongSystemTime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// 定时结束
		PendingIntent end = PendingIntent.getBroadcast(this, 0, new Intent(ACTION), 0);
		// 1000L makes the product a long, so 3600 seconds gives now + 3,600,000 ms. A missing
		// intent or extra gives 0, which makes the end broadcast due at once.
		am.set(AlarmManager.RTC_WAKEUP, now + time * 1000L, end);
		// 轮询记录位置
		PendingIntent poll = PendingIntent.getBroadcast(this, 0, new Intent(this, Alarm.class), 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP, now, INTERVAL, poll);
		return START_NOT_STICKY;
	}
}
