package com.android.spiritxinxian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import oaserver.OaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README: mvn -B -q test -Dtest=StartLogin), the host's part and no more: starts oa-server on
 * a free loopback port, points the app at it through its address setting (preferences "login": the first
 * server entry and the spinner position, as addressedit and login write them), starts the launcher
 * activity, prints the texts its views show and saves a screenshot to target/login.png.
 * Its name ends in no "Test", so `mvn -B test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartLogin {

	@Test
	public void start() throws Exception {
		OaServer server = OaServer.start(0);
		try {
			Context app = RuntimeEnvironment.getApplication();
			String address = "127.0.0.1:" + server.port();
			app.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
					.putString("p_name1", app.getString(R.string.network11))
					.putString("p_address1", address)
					.putInt("spinnerposition", 0)
					.commit();
			System.out.println("oa-server: " + server.baseUrl());

			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader()
					.loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
					.setup().get();
			ShadowLooper.idleMainLooper();
			System.out.println("screen: " + screen.getClass().getName());

			View root = screen.getWindow().getDecorView();
			print(root);

			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target", "login.png");
			try (OutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/** Every shown text view (labels, fields, buttons, check boxes) with its id name. */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() != null ? "(" + text.getHint() + ")" : "";
			System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
