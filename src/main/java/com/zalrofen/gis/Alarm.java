/*
 * Each broadcast decides again, using only values in the state preferences, whether to record a
 * position or shut the polling down.
 */
package com.zalrofen.gis;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * LocationService 排下的轮询：足迹开着（"state" 里的 state_flag）且还没到定时结束
 * （bar_time + diff 秒，Footprint 确定时存下）时，启动 GetLocationService 记录一次位置；
 * 否则取消这个轮询并停止 LocationService。
 */
public class Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
		// diff is in seconds and bar_time in milliseconds: bar_time 1,000,000 with diff 60 ends at
		// 1,060,000. Missing keys give 0, which puts the end in the past.
		long end = state.getLong("bar_time", 0) + state.getLong("diff", 0) * 1000;
		if (state.getBoolean("state_flag", false) && Compare_Time.getLongSystemTime() < end) {
			context.startService(new Intent(context, GetLocationService.class));
		} else {
			// Same target and request code 0; cancel removes only an alarm whose PendingIntent
			// matches this one.
			PendingIntent poll = PendingIntent.getBroadcast(context, 0, new Intent(context, Alarm.class), 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(poll);
			context.stopService(new Intent(context, LocationService.class));
		}
	}
}
