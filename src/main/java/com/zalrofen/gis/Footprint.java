/*
 * Lets the user start a timed tracking session run by LocationService, using a preset duration or
 * a custom end time, and shows whether a session is active. The toggles and check boxes collect
 * the choice, and FootOK commits it: it starts the service with the duration in seconds and saves
 * the flag, start, end and duration in the "state" preferences. getState reads those values back
 * each time the activity is created to restore the screen. Switching foot_btn off, or receiving
 * the ACTION broadcast, goes through closeService to cancel alarms and stop services.
 */
package com.zalrofen.gis;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements OnCheckedChangeListener itself, so one onCheckedChanged handles all six toggles and
 * check boxes by dispatching on view id.
 */
@SuppressLint("HandlerLeak")
public class Footprint extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

	private ToggleButton foot_time,custom_time;//计时类型toggle:定时toggle,自定义toggle
	private LinearLayout timeslot,custom,rl_end_time,foot_set_time;//计时类型下：时间div，自定义div,计时结束div,计时设置div
	private Button footprint_detils,editstarttime,editendtime;//定时查看个人足迹按钮，控制开始时间button，控制结束时间button
	private CheckBox thirty_m,one_h,three_h;//时间段查看：半小时，1小时，3小时
	/**
	 * Static, so it outlives this activity; onDestroy nulls it only while it still belongs to this
	 * instance.
	 */
	public static ToggleButton foot_btn;//查看足迹toggle
	private TextView tv_start_time,tv_end_time;//计时开始时间，结束时间
	private boolean flag=false;//判断查看足迹状态变量
	
	private String Psession, OaUrl, footPrints;//网络请求数据变量-Psession,OaUrl,服务器地址footPrints
	private SharedPreferences sharedPreferences,shared;//取出数据:Psession,OaUrl，存入数据：时间开始，结束等变量
	private long progress=150;//进度条当前时间
	/**
	 * sum is the session start in epoch milliseconds, max the total duration in seconds, and
	 * diff_time the seconds elapsed since sum, all filled by getState.
	 */
	private long sum,max,diff_time;//接收进度条中缓存时间，计时总时长，已计时秒数
	private int intendhour,intendminute;//自定义终止时间-小时，自定义终止时间-分钟
	private String endtimecache;//自定义终止时间-缓存
	private boolean pickingEndTime;//自定义时区判断参数
	/**
	 * Seconds from the moment the custom end time was picked until that time today; only ever set
	 * to a positive value.
	 */
	private int timeDiff_result;//自定义时区，计算截止时间差量
	private static final int ENDTIME_DIALOG_ID=2;//自定义时间盒子(自定义时区)id
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.footprint);
		// initView must come first: getState reads the preferences and views it binds, and the
		// listeners it attaches fire during getState's setChecked(true).
		initView();
		getState();
		getReceiver();
	}
	
	/**
	 * 功能：转换查看足迹状态
	 */
	public void translationState(boolean flag){
		// Saved with a synchronous commit under state_flag, so the next getState, even in a new
		// activity instance, restores the active or idle screen.
		SharedPreferences.Editor editor=shared.edit();
		editor.putBoolean("state_flag",flag);
		editor.commit();
	}
	
	/**
	 * 功能：获取查看足迹当前状态
	 */
	public void getState(){
		
		progress=Compare_Time.getLongSystemTime();
		flag=shared.getBoolean("state_flag", false);
		
		sum=shared.getLong("bar_time", 0);//获得进度条缓存时间
		max=shared.getLong("diff", 0);//获得计时总时长
		// E.g. bar_time 1,000,000 ms and now 1,600,000 ms give 600 seconds; with no stored session
		// sum is 0 and this becomes seconds since the epoch.
		diff_time=(progress-sum)/1000;//得到已计时秒数
		
			if(flag){
				// Listeners are already attached, so this runs onCheckedChanged, which checks and
				// enables foot_time and shows timeslot; the lines after the if/else then disable
				// both toggles and hide the panels again, leaving a read-only view of the running
				// session.
				foot_btn.setChecked(true);
				foot_set_time.setVisibility(View.GONE);
				rl_end_time.setVisibility(View.VISIBLE);
				tv_start_time.setText(getString(R.string.start_time)+shared.getString("start_time", ""));
				tv_end_time.setText(getString(R.string.end_time)+shared.getString("end_time", ""));
			}else{
				// On a button that is already unchecked this fires no change, so closeService is
				// not reached from here.
				foot_btn.setChecked(false);
				foot_set_time.setVisibility(View.VISIBLE);
				rl_end_time.setVisibility(View.GONE);
				
			}
			
			foot_time.setEnabled(false);
			custom_time.setEnabled(false);
			thirty_m.setChecked(false);
			three_h.setChecked(false);
			one_h.setChecked(false);
			timeslot.setVisibility(View.GONE);
			custom.setVisibility(View.GONE);
	}

	/**
	 * 变量初始化、按键监听添加
	 */
	public void initView(){
		shared =getSharedPreferences("state", MODE_PRIVATE);
		sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
		Psession = sharedPreferences.getString("Psession", "");
		OaUrl = sharedPreferences.getString("OaUrl", "");
		// With no stored login data OaUrl is empty and only the resource part remains.
		footPrints=OaUrl+getString(R.string.footprints_url);
		foot_btn=(ToggleButton)findViewById(R.id.foot_btn);//查看足迹总开关
		foot_time=(ToggleButton)findViewById(R.id.foot_time);//计时开关
		footprint_detils=(Button)findViewById(R.id.footprint_detils);//查看个人足迹按钮
		custom_time=(ToggleButton)findViewById(R.id.custom_time);//自定义开关开关
		thirty_m=(CheckBox)findViewById(R.id.thirty_m);
		one_h=(CheckBox)findViewById(R.id.one_h);
		three_h=(CheckBox)findViewById(R.id.three_h);
		editstarttime=(Button)findViewById(R.id.editStart);//控制开始时间
		rl_end_time=(LinearLayout)findViewById(R.id.end_time);//计时结束显示
		foot_set_time=(LinearLayout)findViewById(R.id.foot_set_time);
		editstarttime.isEnabled();
		
		timeslot=(LinearLayout)findViewById(R.id.timeslot);
		custom=(LinearLayout)findViewById(com.ntko.app.pdf.R.id.custom);
		editendtime=(Button)findViewById(R.id.editEnd);
		tv_start_time=(TextView)findViewById(R.id.tv_time);
		tv_end_time=(TextView)findViewById(R.id.tv_time2);
		//按键监听绑定
		foot_btn.setOnCheckedChangeListener(this);
		foot_time.setOnCheckedChangeListener(this);
		custom_time.setOnCheckedChangeListener(this);
		thirty_m.setOnCheckedChangeListener(this);
		one_h.setOnCheckedChangeListener(this);
		three_h.setOnCheckedChangeListener(this);
		footprint_detils.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Footprint.this, GISView.class);
				startActivity(intent);
				
			}
		});
		//自定义-停止时间设置,点击后，弹出自定义时间盒子
		editendtime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Arms the one-shot guard in endTimeSetListener before the dialog can report a
				// time.
				pickingEndTime=true;
				showDialog(ENDTIME_DIALOG_ID);
			}
		});
	}
	/**
	 * 确定按钮响应事件，确认轨迹设置
	 * 功能：启动定位服务，查看个人足迹，缓存定时时间
	 */
	public void FootOK(View v){
				/*半小时*/
		if(thirty_m.isChecked()){
			//定时器启动，时长为3个小时
			int aTime=3*60*60;
			// thirty_m maps to 3*60*60 = 10800 seconds. getFootSetOK empties editendtime, so after
			// any preset branch the custom branch below sees empty text and is skipped; finish()
			// does not leave this method, so the later checks still run.
			getFootSetOK(aTime);
			getBarTime(aTime);
			finish();
		}
					
					/*一小时*/
		if(one_h.isChecked()){
			//定时器启动，时长为5个小时
			int aTime=5*60*60;
			// one_h maps to 5*60*60 = 18000 seconds.
			getFootSetOK(aTime);
			getBarTime(aTime);
			finish();
		}
					/*3小时*/
		if(three_h.isChecked()){
			//定时器启动，时长为8个小时
			int aTime=8*60*60;
			// three_h maps to 8*60*60 = 28800 seconds.
			getFootSetOK(aTime);
			getBarTime(aTime);
			finish();
		}
		/*自定义时间*/
		if(!editendtime.getText().toString().equals("")){
			
			// timeDiff_result was computed when the end time was picked, so the duration counts
			// from that moment, not from this click. Unlike the preset branches, this path sets
			// the flag itself and leaves editendtime's text in place.
			getAlarmManager(timeDiff_result);
			getBarTime(timeDiff_result);
           
			one_h.setChecked(false);
			thirty_m.setChecked(false);
			three_h.setChecked(false);
			//转换查看足迹状态
			flag=true;
			translationState(flag);
			finish();

		}
	}
	
	
	/**
	 * 功能：存储动态进度条的动态时间
	 */
	public void getBarTime(long aTime){
		
		// Each key gets its own editor and commit: diff holds the duration in seconds, bar_time
		// the start in epoch milliseconds, and start_time and end_time the strings getState shows
		// after the start and end labels.
		SharedPreferences.Editor diff=shared.edit();
		diff.putLong("diff", aTime);
		diff.commit();
		
		SharedPreferences.Editor bar_time=shared.edit();
		bar_time.putLong("bar_time", Compare_Time.getLongSystemTime());
		bar_time.commit();
		
		String now_time=Compare_Time.getSystemTime();
		SharedPreferences.Editor start_time=shared.edit();
		start_time.putString("start_time", now_time);
		start_time.commit();
		
		String system_time_end;
		// End is now plus aTime in milliseconds, e.g. 10800 adds 10,800,000 ms. The clock is read
		// again here, so the end can be a few milliseconds later than bar_time plus diff.
		long system_time=Compare_Time.getLongSystemTime()+aTime*1000;
		system_time_end=Long.toString(system_time);
		String end_time=Compare_Time.formatDate3(system_time_end);
				
		SharedPreferences.Editor end_time_editor=shared.edit();
		end_time_editor.putString("end_time", end_time);
		end_time_editor.commit();
	}
				
	/**
	 * 功能：控件类型为定时或时间段时启动定位服务，并转换查看足迹状态
	 */		
	public void getFootSetOK(int aTime){
		// Starts the service before the flag is saved, then empties editendtime so FootOK's custom
		// branch cannot also run.
		getAlarmManager(aTime);
		//转换查看足迹状态
		flag=true;
		translationState(flag);
		editendtime.setText("");
	}
	/**
	 * 功能：初始化一个自定义时间盒子
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case ENDTIME_DIALOG_ID:
        		// intendhour and intendminute, captured when custom_time was switched on, become
        		// the dialog's initial selection in 24-hour mode.
        		dialog = new MyTimePickerDialog(this,   endTimeSetListener, intendhour, intendminute,true);
        	break;
        default:
        }
        // Any other id returns null.
        return dialog;
    }
    /**
     * Differs from TimePickerDialog only by its empty onStop; the constructor forwards every
     * argument unchanged.
     */
    public class MyTimePickerDialog extends TimePickerDialog {
    	public MyTimePickerDialog(Context context,
    			TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute,
    			boolean is24HourView) {
    		super(context, callBack, hourOfDay, minute, is24HourView);
    	}

    	/**
    	 * Leaving onStop empty skips TimePickerDialog's own stop handling. The pickingEndTime flag below
    	 * still limits the listener to one run per click on editendtime.
    	 */
    	@Override
    	protected void onStop() {
    	}
    }
    /**
	 * 功能：自定义时间设置，时间响应事件
	 */
	private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	// pickingEndTime is set only by the editendtime click and cleared at the end, so stray
        	// callbacks are ignored.
        	if(pickingEndTime){
        		// Zero-pads both parts, e.g. 9 and 5 become "09:05", matching the HH:mm pattern
        		// that getTimeDiff parses.
        		String endhour;
        		if(hourOfDay<10){
        			endhour="0"+String.valueOf(hourOfDay);
        		}else{
        			endhour=String.valueOf(hourOfDay);
        		}
        		String endminute;
        		if(minute<10){
        			endminute="0"+String.valueOf(minute);
        		}else{
        			endminute=String.valueOf(minute);
        		}
        		
        		endtimecache=endhour+":"+endminute;
        		
        		// Both strings parse to times on the same reference day, so an end at or before
        		// the current minute, including one meant for after midnight, gives diff <= 0 and
        		// is rejected. E.g. now 14:20 and end 16:05 give 6300 seconds.
        		int diff=getTimeDiff(getNowDate(), endtimecache);	
        		if(diff<=0){
        			Toast.makeText(getApplicationContext(), getString(R.string.error_time), Toast.LENGTH_SHORT).show();
        		}else{
        			timeDiff_result=diff;
        			editendtime.setText(endtimecache);
        		}
        		
        		pickingEndTime=false;
        	}
        }

    };
	/**
	 * 返回按钮响应事件
	 */
	public void OnBackToMain(View v) {
		finish();
	}
	
	/**
	 * 功能：启动定位服务LocationService,并传递定时时长(秒)
	 */
	public void getAlarmManager(int specifiedTime){
	
		// Passes the duration in seconds under "time"; if LocationService is already running,
		// startService delivers this intent to it instead of creating a second instance.
		Intent intent = new Intent(Footprint.this,LocationService.class);
		//传递定时时间
		intent.putExtra("time", specifiedTime);
		startService(intent);
		
		
	}
	
	/**
	 * 四个toggle的按键监测
	 * 功能：总轨迹开关确认、作用于个人足迹查看；<br>
	 * 功能：计时按钮确认、作用于自定义足迹查看，并打开其中id为"timeslot" layout<br>
	 * 功能：自定义按钮，作用于自隐藏按钮，并回显当前时间
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// setChecked calls inside this method re-enter it for the affected view, e.g. checking
		// custom_time unchecks foot_time, whose own case then hides timeslot.
		switch(buttonView.getId()){
			case R.id.foot_btn:
				if(isChecked){
					foot_btn.setBackgroundResource(R.mipmap.toggle_sliding2);
					foot_btn.setGravity(Gravity.CENTER);//开启Switch
					// Checking foot_time re-enters this method and opens the preset panel by
					// default.
					foot_time.setChecked(true);
					foot_time.setEnabled(true);
					custom_time.setEnabled(true);
				}else{
			
						// Stops the session before anything else, then resets every control and
						// finally saves the flag as false.
						closeService();
						// Puts elapsed seconds one past the stored total, so diff_time > max holds
						// once tracking is switched off.
						diff_time=max+1;
						foot_set_time.setVisibility(View.VISIBLE);
						rl_end_time.setVisibility(View.GONE);
						foot_time.setChecked(false);
						custom_time.setChecked(false);
						foot_btn.setBackgroundResource(R.mipmap.toggle_sliding1);
						foot_btn.setGravity(Gravity.CENTER);//关闭Switch
						foot_time.setEnabled(false);
						custom_time.setEnabled(false);
						thirty_m.setChecked(false);
						three_h.setChecked(false);
						one_h.setChecked(false);
						editendtime.setText("");
						
						//转换查看足迹状态
						flag=false;
						translationState(flag);
						}
					break;
				case R.id.foot_time:
					if(isChecked){
						// Clears any custom end time so that FootOK cannot take the custom branch
						// while the preset panel is active.
						editendtime.setText("");
						timeslot.setVisibility(View.VISIBLE);
						custom_time.setChecked(false);
						foot_time.setBackgroundResource(R.mipmap.toggle_sliding2);
						foot_time.setGravity(Gravity.CENTER);//开启Switch
					}else{
						timeslot.setVisibility(View.GONE);
						foot_time.setBackgroundResource(R.mipmap.toggle_sliding1);
						foot_time.setGravity(Gravity.CENTER);//关闭Switch
					}
					break;
				case R.id.custom_time:
					if(isChecked){
						custom.setVisibility(View.VISIBLE);
						foot_time.setChecked(false);
						custom_time.setBackgroundResource(R.mipmap.toggle_sliding2);
						custom_time.setGravity(Gravity.CENTER);//开启Switch
						// getNowDate returns "HH:mm " with a trailing space.
						editstarttime.setText(getNowDate());
						long time=System.currentTimeMillis();
						final Calendar mCalendar=Calendar.getInstance();
						mCalendar.setTimeInMillis(time);
						// Current hour and minute become the starting values of the end-time
						// picker.
						intendhour=mCalendar.get(Calendar.HOUR_OF_DAY);
						intendminute=mCalendar.get(Calendar.MINUTE);
						
						thirty_m.setChecked(false);
						one_h.setChecked(false);
						three_h.setChecked(false);
					}else{
						custom.setVisibility(View.GONE);
						custom_time.setBackgroundResource(R.mipmap.toggle_sliding1);
						custom_time.setGravity(Gravity.CENTER);//关闭Switch
					}

					break;
				case R.id.thirty_m:
					if(isChecked){
						// Makes the three durations act as a radio group: each unchecked box
						// re-enters this method with isChecked false and does nothing.
						one_h.setChecked(false);
						three_h.setChecked(false);
					}
					break;
				case R.id.one_h:
					if(isChecked){
						thirty_m.setChecked(false);
						three_h.setChecked(false);
					}
					break;
				case R.id.three_h:
					if(isChecked){
						thirty_m.setChecked(false);
						one_h.setChecked(false);
					}
					break;
		}
		
	}
	/**
	 * Action shared by this activity's receiver and the broadcast PendingIntent cancelled in
	 * closeService.
	 */
	private static final String ACTION="com.android.TongDaAdv.SENDBROADCAST";
	private BroadcastReceiver AlarmReceiver=new BroadcastReceiver(){
	    
		public void onReceive(Context context, Intent intent){
				// Unchecking foot_btn runs its onCheckedChanged case, which resets the screen and
				// calls closeService; the explicit call below still runs if the button was already
				// off and no change fired.
				foot_btn.setChecked(false);
				closeService();
			}
	};
	/**
	 * 功能：注册广播Alarm
	 */
	public void getReceiver(){
		//注册广播
		IntentFilter filter=new IntentFilter();
		filter.addAction(ACTION);
		// Registered in onCreate and unregistered in onDestroy, so broadcasts sent while no
		// Footprint is alive do not reach this receiver.
		registerReceiver(AlarmReceiver, filter);
	}
	
	
	/**
	 * 功能：关闭服务相关
	 */
	public void closeService(){
		//取消定时广播
	    Intent intent=new Intent(ACTION);
	    // AlarmManager.cancel matches by intent and request code, so each intent here, with
	    // request code 0, must be built the same way as where its alarm was set for the cancel to
	    // take effect.
	    PendingIntent sender=PendingIntent.getBroadcast(this, 0, intent, 0);
	    AlarmManager am= (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		
		//关闭打开Service服务函数的轮询
		Intent serviceIntent = new Intent(Footprint.this,LocationService.class);
		Intent alarmIntent = new Intent(Footprint.this, Alarm.class);
		PendingIntent sender2 = PendingIntent.getBroadcast(Footprint.this, 0, alarmIntent, 0);
		AlarmManager alm = (AlarmManager)getSystemService(ALARM_SERVICE);
		alm.cancel(sender2);	
	    stopService(serviceIntent);
	    
	    /*定时获取当前位置信息*/
	    Intent i=new Intent(Footprint.this, GetLocationService.class);
	    PendingIntent sender3 = PendingIntent.getService(Footprint.this, 0, i, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender3);
        stopService(i);
        
	}
	/**
     * 把开始时间的控件显示当前时间
     * @return 当前时间
     */
     public  String getNowDate(){
         // The trailing space carries into the result; getTimeDiff's parse stops after HH:mm and
         // ignores it.
         SimpleDateFormat  formatter      =   new  SimpleDateFormat ("HH:mm ");       
         Date curDate       =   new Date(System.currentTimeMillis());  
         return formatter.format(curDate);
    }
    
    private int result_time;
    /**
     * 时间转换，计算两个时间差，并转为秒
     * @param start
     * @param end
     * @return 两个时间的时间差
     */
    public  int getTimeDiff(String start ,String end) {
           SimpleDateFormat dfs = new SimpleDateFormat("HH:mm");
           Date begin;
           Date over;
                try {
                    // Both parse as times on one reference date in the default time zone, so the
                    // result stays between -86340 and 86340 seconds.
                    begin = dfs.parse(start);
                   
                    over = dfs.parse(end);
                   
                    long between = (over.getTime() - begin.getTime())/1000;//时间戳 以秒为单位
                    result_time = (int) between; 
                } catch (ParseException e) {
                    // On failure the method returns whatever result_time held from an earlier
                    // call, 0 before any successful parse.
                    e.printStackTrace();
                }           
                return result_time;
           } 
    //注销广播
   @Override
	protected void onDestroy(){
	   	super.onDestroy();
	   	unregisterReceiver(AlarmReceiver);
	   	// Clears the static field only if it still holds this activity's button, so a newer
	   	// instance's button stays in place.
	   	if(foot_btn!=null&&foot_btn.getContext()==this){
	   		foot_btn=null;
	   	}
	}   
   /**
    * 半小时 按钮响应
    * @param v
    */
   public void thirty_m(View v){
   	// Flips this check box; turning it on also clears the other two, the same exclusivity that
   	// onCheckedChanged enforces.
   	if(thirty_m.isChecked()){
   		thirty_m.setChecked(false);
   	}else if(!thirty_m.isChecked()){
   		 thirty_m.setChecked(true);
           one_h.setChecked(false);
           three_h.setChecked(false);
   	}
   }
   
   /**
    * 一小时 按钮响应
    * @param v
    */
   public void one_h(View v){
	   // Same flip-and-exclude logic as thirty_m, for the one_h box.
	   if(one_h.isChecked()){
		 	one_h.setChecked(false);
	   }else if(!one_h.isChecked()){
	   		one_h.setChecked(true);
	   		thirty_m.setChecked(false);
            three_h.setChecked(false);
	   	}
   }
   
   /**
    * 三小时 按钮响应
    * @param v
    */
   public void three_h(View v){
	   // Same flip-and-exclude logic as thirty_m, for the three_h box.
	   if(three_h.isChecked()){
		 three_h.setChecked(false);
	   	}else if(!three_h.isChecked()){
	   		three_h.setChecked(true);
	   		 thirty_m.setChecked(false);
	         one_h.setChecked(false);
	   	}
   }
}
