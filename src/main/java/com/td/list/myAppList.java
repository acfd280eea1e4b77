/*
 * Lists the user-installed apps on the device and hands the chosen one back to the calling
 * activity. onCreate shows a loading layout and starts Getlist, which fills the shared appList off
 * the UI thread. When it finishes, the loading layout is hidden and a MyAdapter is bound to the
 * list. The adapter and the click listener both index appList by row position, so the adapter must
 * be created only after appList is set. A tap puts the app's name, package name and icon bitmap
 * into a result intent and finishes the activity.
 */
package com.td.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class myAppList extends BaseActivity {
	private ListView myListView;
	private GridView myGridView = null;
	private ArrayList<String> mListItems;
	private ArrayList<Bitmap> mImageList;
	private LayoutInflater mInflater;
	/**
	 * Written once by Getlist.doInBackground and read afterwards by MyAdapter and
	 * OnItemClickListenerImpl; it stays null until the background task completes.
	 */
	ArrayList<AppInfo> appList;
	private Bitmap mIcon1;
	private Bitmap mIcon2;
	private Bitmap mIcon3;
	
	private LinearLayout loadingLayout=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_app_list);

		loadingLayout = (LinearLayout) this.findViewById(R.id.loadingLayout);

		// The task runs before the list view is looked up, but its onPostExecute is posted to the
		// UI thread, so myListView is already assigned when the adapter is attached.
		new Getlist().execute();

		myListView = (ListView) this.findViewById(R.id.myListView);
		myListView.setFooterDividersEnabled(true);

		myListView.setOnItemClickListener(new OnItemClickListenerImpl());
	}

	private void setupUI() {

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListItems = new ArrayList<String>();
		mListItems.add("办公系统");
		mListItems.add("随手拍");
		mListItems.add("GIS地图");
		PreferenceHelper.getTheme(getApplicationContext());
		mIcon1 = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);

		mIcon2 = BitmapFactory.decodeResource(getResources(), R.mipmap.addpic_nor);
		mIcon3 = BitmapFactory.decodeResource(getResources(), R.mipmap.addpic_pressed);

		mImageList = new ArrayList<Bitmap>();
		mImageList.add(mIcon1);
		mImageList.add(mIcon2);
		mImageList.add(mIcon3);

	}

	/**
	 * Runs on the Getlist worker thread. Label and icon are loaded for every installed package,
	 * including system ones, before the filter decides whether to keep the entry.
	 */
	private ArrayList<AppInfo> getAppInfo() {
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>(); // 用来存储获取的应用信息数据

		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);

			AppInfo tmpInfo = new AppInfo();
			tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
			tmpInfo.packageName = packageInfo.packageName;
			tmpInfo.versionName = packageInfo.versionName;
			tmpInfo.versionCode = packageInfo.versionCode;
			tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());

			// Only display the non-system app info
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				appList.add(tmpInfo);// 如果非系统应用，则添加至appList
			}
		}
		return appList;
	}

	/**
	 * 根据包名获取该包名应用的相关信息
	 * 
	 * @param packageName
	 * @return
	 */
	public AppInfo getAppInfo(String packageName) {
		// The object is built up front but returned only from inside the loop on the first package
		// whose name matches exactly; otherwise the method falls through to null.
		AppInfo appInfo = new AppInfo();
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if (packageInfo.packageName.equals(packageName)) {
				appInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
				appInfo.packageName = packageInfo.packageName;
				appInfo.versionName = packageInfo.versionName;
				appInfo.versionCode = packageInfo.versionCode;
				appInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
				return appInfo;
			}
		}
		return null;//找不到该包则返回null
	}

	/**
	 * 返回主界面
	 * 
	 * @param view
	 */
	public void OnBackToMain(View view) {
		this.finish();
	}

	/**
	 * Handles a row tap. The row's text views are read only for logging; the result data comes
	 * from appList at the same position, which matches because MyAdapter maps row n to
	 * appList.get(n).
	 */
	private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TextView packageNameTV = (TextView) view.findViewById(R.id.num);
			String packageName = (String) packageNameTV.getText();
			TextView appNameTV = (TextView) view.findViewById(R.id.tv);
			String appName = (String) appNameTV.getText();
			ImageView view1 = (ImageView) view.findViewById(R.id.img);
			System.out.println("appName=====" + appName);
			System.out.println("packageName=====" + packageName);
			AppInfo appInfo = appList.get(position);
			Intent intent = new Intent();
			intent.putExtra("appName", appInfo.appName);
			intent.putExtra("packageName", appInfo.packageName);
			// getIconBitmap dereferences appIcon, so this relies on loadIcon having filled it for
			// every listed app.
			intent.putExtra("appIcon", appInfo.getIconBitmap());
			// The caller receives result code RESULT_CANCELED together with these extras, then the
			// activity closes.
			setResult(Activity.RESULT_CANCELED, intent);

			myAppList.this.finish();
		}
	}

	/**
	 * Backs the list directly with appList. getItem and getItemId both return the position rather
	 * than the AppInfo.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		private MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return appList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// 保持显示的View
		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.myapp_list_adapter, null);
				
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.tv);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.img.setBackgroundDrawable(appList.get(position).appIcon);
			holder.title.setText(appList.get(position).appName);
			holder.num.setText(appList.get(position).packageName);
			
			
			return convertView;
		}

	}

	/**
	 * Holds a row's three child views so findViewById runs once per inflated row instead of on
	 * every bind.
	 */
	static class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView num;
	}

	/**
	 * Splits the work between threads: the slow package scan runs in doInBackground, and
	 * onPostExecute does the view work on the UI thread once appList holds the result.
	 */
	private class Getlist extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... param) {
			appList = getAppInfo();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			loadingLayout.setVisibility(View.GONE);

			MyAdapter adapter = new MyAdapter(myAppList.this);
			myListView.setAdapter(adapter); // 添加并且显示
			super.onPostExecute(v);
		}
	}

	/**
	 * One installed app's details, filled from PackageInfo by either getAppInfo method. Fields
	 * left unset keep the empty-string, zero or null defaults.
	 */
	public static class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public int versionCode = 0;
		public Drawable appIcon = null;
		public Bitmap appBitMap = null;
		public String apkDownloadUrl = "";
		public String image_url = "";

		public void print() {
			System.out.println("app----Name:" + appName + " Package:" + packageName);
			System.out.println("app----Name:" + appName + " versionName:" + versionName);
			System.out.println("app----Name:" + appName + " versionCode:" + versionCode);
		}

		/**
		 * This needs appIcon to be non-null. A BitmapDrawable gives its own bitmap; any other
		 * Drawable (an adaptive icon, say) is drawn into a new one.
		 */
		public Bitmap getIconBitmap() {
			System.out.println("appIcon.toString()========" + appIcon.toString());
			if (!(appIcon instanceof BitmapDrawable)) {
				// getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable with no
				// intrinsic size, and createBitmap rejects sizes below 1. The max turns a -1 by 48
				// icon into a 1 by 48 bitmap.
				Bitmap bitmap = Bitmap.createBitmap(Math.max(appIcon.getIntrinsicWidth(), 1),
						Math.max(appIcon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
				// The bounds must match the bitmap before drawing, or the drawable paints at
				// whatever bounds it last had.
				appIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				appIcon.draw(new Canvas(bitmap));
				return bitmap;
			}
			return ((BitmapDrawable) appIcon).getBitmap();
		}

	}
}
