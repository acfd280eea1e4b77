/*
 * Shows a document from the "filePath" extra for annotation and sends the saved file to upload_url
 * with Psession. The first pre-draw pass creates the DJContentView once and prepares it (open,
 * save, reopen, pen, note, license, finger-write). A 500 ms daemon timer sends message 1 to the
 * handler, which recolours the buttons to match the view's current action. Toolbar buttons change
 * that action, launch PopWriteActivity or ChooseTypeFileManager, undo, page, or save and start the
 * upload task. onActivityResult pastes returned handwriting or adds the chosen seal. The static r,
 * g, b and s are shared by the settings dialog, its seek bars and the colour picker.
 */
package com.td.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.dianju.showpdf.DJContentView;
import com.td.constans.MyConstans;
import com.td.lib.ChooseTypeFileManager;
import com.td.lib.ColorPickerDialog;
import com.td.lib.DocOperate;
import com.td.lib.UploadFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class OpenFileActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Request codes for startActivityForResult.
	 */
	private static final int REQUEST_TANCHU = 2;
	private static final int REQUEST_GAIZHANG = 3;
	private Context context;
	/**
	 * Root for the seal picker and for sealPath and pfxPath.
	 */
	private static final String SDPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/TongDa/";
	private DJContentView contentView;
	private String document_id;
	private View colorview;
	private Resources resource;
	private SeekBar redBar, greenBar, blueBar, widthBar;
	/**
	 * Current pen colour and width, static so they persist across instances; the seek bars and the
	 * colour picker write them, and the settings confirm applies them.
	 */
	private static int r = 255;
	private static int g = 0;
	private static int b = 0;
	private static int s = 5;
	private LinearLayout contentLayout;
	String filePath = "";
	private String Psession,upload_url;
	private Button b_shouxie, b_tanchu, b_xiangpi, b_gaizhang, b_shangye,
			b_xiaye, b_baocun, b_chexiao, b_shezhi;
	private ProgressDialog mpDialog;
	private Timer timer;
	/**
	 * pfxPath and pfxPwd are passed to addSeal together with every seal file the user picks.
	 */
	String sealPath = SDPATH + "djtest.sel", pfxPath = SDPATH + "djseal.pfx",
			pfxPwd = "1111";

	/**
	 * onPreDraw fires on every draw, so this flag limits the view setup to the first pass.
	 */
	private boolean isListener = true;
	/**
	 * When true, the next b_shouxie click sets action 4; when false, it sets action 0. The
	 * b_xiangpi and b_gaizhang clicks reset it to true.
	 */
	private boolean isShouxie = true;
	/**
	 * Each entry's first four values are the last four insertNote arguments for the pop area whose
	 * index the view reports in currPopArea.
	 */
	List<int[]> popAreas = new ArrayList<int[]>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		contentView.setScreeanChange(true);
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer and removing pending messages keeps the handler from touching views
		// after destruction.
		if (timer != null) {
			timer.cancel();
		}
		handler.removeMessages(1);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		setContentView(R.layout.openfile);
		// The intent must carry extras, and upload_url must be non-null because it is compared
		// with equals below.
		filePath = extras.getString("filePath");
		Psession = extras.getString("Psession");
		upload_url = extras.getString("upload_url");
		System.out.println("openfile:" + filePath);
		context = OpenFileActivity.this;
		resource = getResources();
		// Only one pop area exists, at index 0.
		popAreas.add(new int[] { 16700, 29600, 26400, 51300, 0 });
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout1);
		// The document view is created once, when the layout is first drawn
		contentLayout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						if (isListener) {					 
							contentView = new DJContentView(context);
							contentView.setValue("SET_FONTFILES_PATH",
									MyConstans.DIANJU_FOLDER_PATH);
							// The open, save, reopen sequence is the same as in
							// OpenAipFileActivity.
							contentView.openTempFile(filePath);
							contentView.getFile();
							DocOperate.saveDoc(filePath, contentView.getFile());
							contentView.openTempFile(filePath);
							// This result is only logged; the key stored in the "VERIFY"
							// preferences is verified again a few lines below.
							int lic = contentView
									.verifyLic("YOUR_LICENSE_KEY");
							Log.d("lic=", "" + lic);
							contentLayout.addView(contentView);
							// Cleared only after setup, so the next draw pass skips it; returning
							// true lets the current draw proceed.
							isListener = false;
							// 设置笔宽
							contentView.setPenProp(5, Color.rgb(b, g, r));
							// 设置手写
							contentView.insertNote("test", 2,
									contentView.getCurrPage(), 10000, 10000,
									10000, 10000);
							contentView.setValue("test",
									":PROP:HWCHARFORMAT:1000,300,300");

							TelephonyManager tm = (TelephonyManager) getBaseContext()
									.getSystemService(
											Context.TELEPHONY_SERVICE);
							tm.getDeviceId();
							// "RADIOHANDWRITE" defaults to true, so finger writing is on until the
							// settings dialog stores false.
							SharedPreferences sp = getSharedPreferences(
									"VERIFY", Context.MODE_PRIVATE);
							contentView.verifyLic(sp.getString("STRING_KEY",
									"none"));
							boolean flag = sp.getBoolean("RADIOHANDWRITE", true);
							contentView.setUseFingerWrite(flag);
						}
						return true;
					}
				});
		// Periodically refresh the toolbar button highlighting
		TimerTask task = new TimerTask() {
			// The timer runs on its own thread, so it posts to the handler instead of recolouring
			// the buttons directly.
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		timer = new Timer(true);
		// The first refresh comes 500 ms after start and then repeats every 500 ms, so highlights
		// lag an action change by at most half a second.
		timer.schedule(task, 500, 500);
		/*
		 * 创建几个Button
		 */
		b_shouxie = (Button) findViewById(R.id.shouxie);
		b_tanchu = (Button) findViewById(R.id.tanchu);
		b_xiangpi = (Button) findViewById(R.id.xiangpi);
		b_gaizhang = (Button) findViewById(R.id.gaizhang);
		b_shangye = (Button) findViewById(R.id.shangye);
		b_xiaye = (Button) findViewById(R.id.xiaye);
		b_baocun = (Button) findViewById(R.id.baocun);
		b_chexiao = (Button) findViewById(R.id.chexiao);
		b_shezhi = (Button) findViewById(R.id.shezhi);
		// An upload_url of "notEditAip" hides every editing button and leaves only paging.
		if (upload_url.equals("notEditAip")) {
			b_shouxie.setVisibility(View.GONE);
			b_tanchu.setVisibility(View.GONE);
			b_xiangpi.setVisibility(View.GONE);
			b_gaizhang.setVisibility(View.GONE);
			b_baocun.setVisibility(View.GONE);
			b_chexiao.setVisibility(View.GONE);
			b_shezhi.setVisibility(View.GONE);
		}

		b_shouxie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShouxie) {
					contentView.setCurrAction(4);
				} else {
					contentView.setCurrAction(0);
				}
				// Flips the toggle, so clicks alternate between action 4 and action 0.
				isShouxie = isShouxie ? false : true;
			}
		});

		b_tanchu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the action before opening the pop-up writer; the result comes back under
				// REQUEST_TANCHU.
				contentView.setCurrAction(0);
				Intent intent = new Intent();
				intent.setClass(OpenFileActivity.this, PopWriteActivity.class);
				// 调用下一个Activity
				startActivityForResult(intent, REQUEST_TANCHU);
			}
		});

		b_xiangpi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting isShouxie means the next b_shouxie click enters action 4 instead of
				// returning to 0.
				isShouxie = true;
				contentView.setCurrAction(3);
			}
		});

		b_chexiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				b_xiangpi.setTextColor(Color.BLACK);
				contentView.undoAll(true);
			}
		});

		b_shezhi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});

		b_shangye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentView.changePage(-1);
			}
		});

		b_xiaye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentView.changePage(1);
			}
		});

		b_gaizhang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShouxie = true;
				Intent intent = new Intent();
				// The picker opens at SDPATH, shows only ".sel" files without directories, and
				// returns its choice under REQUEST_GAIZHANG.
				intent.putExtra("path", SDPATH);
				intent.putExtra("type", ".sel");
				intent.putExtra("hasDirectory", false);
				intent.setClass(OpenFileActivity.this,
						ChooseTypeFileManager.class);
				startActivityForResult(intent, REQUEST_GAIZHANG);
			}
		});

		b_baocun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// saveDoc reports success as the string "true"; only then are the spinner and the
				// upload started.
				String flag = DocOperate.saveDoc(filePath,
						contentView.getFile());
				if ("true".equals(flag)) {
					mpDialog.show();
					new upload().execute();
				} else {
					Toast.makeText(OpenFileActivity.this, R.string.opeFailed, Toast.LENGTH_SHORT)
							.show();
				}

			}

		});
		String sending_please_wait = getString(R.string.sending_please_wait);
		// Built last in onCreate, but it is only shown from the b_baocun click, which cannot run
		// before onCreate returns.
		mpDialog = new ProgressDialog(OpenFileActivity.this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
	};

	/**
	 * Inflates the settings layout for pen colour, width, license key and finger writing. The seek
	 * bars and colour picker change the static r, g, b and s immediately, while only the confirm
	 * button applies them to the pen. A cancelled dialog therefore leaves the new values stored
	 * for the next confirm.
	 */
	public void showDialog() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.setting,
				(ViewGroup) findViewById(R.id.customDialog));
		SharedPreferences sp = getSharedPreferences("VERIFY",
				Context.MODE_PRIVATE);

		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setView(view)
				.setPositiveButton(
						resource.getString(R.string.button_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Applies the width and colour, then persists them as "penWidth"
								// and "penColor" in the "djsignDemo" preferences.
								contentView.setPenProp(s,
										Color.rgb(b, g, r));
								SharedPreferences myPrefs = getSharedPreferences(
										"djsignDemo", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = myPrefs
										.edit();
								editor.putInt("penWidth", s);
								editor.putInt("penColor", Color.rgb(b, g, r));
								editor.commit();
							}

						})
				.setNegativeButton(resource.getString(R.string.button_cancel), null).create();

		colorview = view.findViewById(R.id.view1);
		final OpenFileActivity activity = this;
		colorview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from the current r, g, b; each change updates the preview and
				// the static components.
				ColorPickerDialog dialog = new ColorPickerDialog(activity,
						Color.rgb(r, g, b), "点击中心颜色确认",
						new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(int color) {
								colorview.setBackgroundColor(color);
								r = Color.red(color);
								g = Color.green(color);
								b = Color.blue(color);
							}
						});
				dialog.show();
			}
		});
		Button zhuce = (Button) view.findViewById(R.id.zhuce);
		zhuce.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView view1 = (TextView) view.findViewById(R.id.serialno);
				EditText edit = (EditText) view.findViewById(R.id.regis_code);
				// Only a return value of 1 counts as accepted, and only then is the typed key
				// stored under "STRING_KEY".
				int i = contentView.verifyLic(edit.getText().toString());
				System.out.println("lic:" + i);
				if (i == 1) {
					SharedPreferences sp = getSharedPreferences("VERIFY",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("STRING_KEY", edit.getText().toString());
					editor.commit();
					Toast.makeText(OpenFileActivity.this,
							resource.getString(R.string.opeSuccess),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(OpenFileActivity.this, resource.getString(R.string.opeFailed),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup);
		// Preselects the radio button from the stored flag, defaulting to enabled.
		boolean flag = sp.getBoolean("RADIOHANDWRITE", true);
		Log.d("SP", String.valueOf(flag));
		if (flag) {
			group.check(R.id.radioEnable);
		} else {
			group.check(R.id.radioDisable);
		}

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group1, int checkedId) {
				RadioButton rb = (RadioButton) view.findViewById(checkedId);
				SharedPreferences sp = getSharedPreferences("VERIFY",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();

				// The choice is detected by comparing the button's text with the finger_enable
				// string, so the layout text must match that resource.
				if (resource.getString(R.string.finger_enable).equals(rb.getText().toString())) {
					editor.putBoolean("RADIOHANDWRITE", true);
					editor.commit();
					contentView.setUseFingerWrite(true);
				} else {
					editor.putBoolean("RADIOHANDWRITE", false);
					editor.commit();
					contentView.setUseFingerWrite(false);
				}

			}
		});
		String serialno = contentView.getserialno();
		System.out.println("serialno:" + serialno);
		((TextView) view.findViewById(R.id.serialno)).setText(serialno);
		// The stored key is shown in the field only if it still verifies.
		if (contentView.verifyLic(sp.getString("STRING_KEY", "none")) == 1) {
			EditText edittext = (EditText) view.findViewById(R.id.regis_code);
			edittext.setText(sp.getString("STRING_KEY", "none"));
		}
		alertDialog.show();
		redBar = (SeekBar) view.findViewById(R.id.seek1);
		greenBar = (SeekBar) view.findViewById(R.id.seek2);
		blueBar = (SeekBar) view.findViewById(R.id.seek3);
		widthBar = (SeekBar) view.findViewById(R.id.seek4);
		colorview.setBackgroundColor(Color.rgb(r, g, b));
		// The bars get their starting values before the listeners attach, so this setup does not
		// call onProgressChanged. Setting the red bar would otherwise read the other bars before
		// they were initialised.
		redBar.setProgress(r);
		greenBar.setProgress(g);
		blueBar.setProgress(b);
		widthBar.setProgress(s);
		redBar.setOnSeekBarChangeListener(this);
		greenBar.setOnSeekBarChangeListener(this);
		blueBar.setOnSeekBarChangeListener(this);
		widthBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// All four bars are read on any change. For example, moving the width bar to 8 sets s to 8
		// and re-reads r, g, b, while the preview shows only the colour.
		r = redBar.getProgress();
		g = greenBar.getProgress();
		b = blueBar.getProgress();
		s = widthBar.getProgress();
		colorview.setBackgroundColor(Color.rgb(r, g, b));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// count blocks a second launch while ispopWrite stays set; onActivityResult resets both
		// flags.
		if (contentView.ispopWrite && count == 0) {
			count = 1;
			Intent intent = new Intent();

			intent.setClass(this, PopWriteActivity.class);
			startActivityForResult(intent, REQUEST_TANCHU);
		}
		return true;

	}

	private int count = 0;
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Action 3 highlights b_xiangpi, 4 highlights b_shouxie, 5 highlights b_gaizhang
				// and 0 clears all three; any other value leaves the colours as they are.
				int currAcion = contentView.getCurrAction();
				if (currAcion == 3) {
					b_gaizhang.setTextColor(Color.BLACK);
					b_shouxie.setTextColor(Color.BLACK);
					b_xiangpi.setTextColor(Color.RED);
				} else if (currAcion == 4) {
					b_gaizhang.setTextColor(Color.BLACK);
					b_shouxie.setTextColor(Color.RED);
					b_xiangpi.setTextColor(Color.BLACK);
				} else if (currAcion == 5) {
					b_gaizhang.setTextColor(Color.RED);
					b_shouxie.setTextColor(Color.BLACK);
					b_xiangpi.setTextColor(Color.BLACK);
				} else if (currAcion == 0) {
					b_gaizhang.setTextColor(Color.BLACK);
					b_shouxie.setTextColor(Color.BLACK);
					b_xiangpi.setTextColor(Color.BLACK);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			filePath = data.getExtras().getString("savePath");
			// Appends the extension when missing, so "docs/a" becomes "docs/a.pdf"; the activity
			// finishes only if the save returns "true".
			if (!filePath.endsWith(".pdf")) {
				filePath += ".pdf";
			}
			String flag = DocOperate.saveDoc(filePath, contentView.getFile());
			if ("true".equals(flag)) {
				Toast.makeText(OpenFileActivity.this, R.string.opeSuccess, Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				Toast.makeText(OpenFileActivity.this, R.string.opeFailed, Toast.LENGTH_SHORT)
						.show();
			}

		} else if (requestCode == REQUEST_TANCHU) {
			// Clearing both flags lets the next touch open the writer again.
			contentView.ispopWrite = false;
			count = 0;
			if (resultCode == 1) {
				ArrayList<String> handdatas = data.getExtras().getStringArrayList("writeDataList");
				String nodename = "test";
				if (handdatas.size() > 0) {
					// With currPopArea of -1 the strokes go into the "test" note created at
					// startup. Otherwise a note named after the index, such as "pop0", is created
					// at that area's bounds.
					if (contentView.currPopArea != -1) {
						nodename = "pop" + contentView.currPopArea;
						int[] popArea = popAreas.get(contentView.currPopArea);
						contentView.insertNote(nodename, 2,
								contentView.getCurrPage(), popArea[0],
								popArea[1], popArea[2], popArea[3]);
						contentView.setValue(nodename,
								":PROP:HWCHARFORMAT:1000,300,300");
					}
					for (String nodevalue : handdatas) {
						// Entries "-1" and "-2" become insertNote calls of types 7 and 8 with zero
						// arguments; every other entry is pasted as node data into the note.
						if (nodevalue.equals("-1")) {
							contentView.insertNote(nodename, 7, 0, 0, 0, 0, 0);
						} else if (nodevalue.equals("-2")) {
							contentView.insertNote(nodename, 8, 0, 0, 0, 0, 0);
						} else {
							contentView.pasteNodesToArea(nodename, nodevalue);
						}
					}
					// Redraws once, after every entry has been applied.
					contentView.freshPDF();
				}
			}
		} else if (requestCode == REQUEST_GAIZHANG) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String filePath = bundle.getString("file");
					filePath.substring(filePath.lastIndexOf("/") + 1);
					// The chosen seal file is applied with the fixed pfxPath and pfxPwd.
					contentView.addSeal(filePath, pfxPath, pfxPwd, 0);
				}
			}
		}
	}
	/**
	 * Sends filePath with Psession to upload_url off the main thread and reports the server's
	 * reply.
	 */
	private class upload extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return UploadFile
					.document_signature(upload_url, Psession, filePath);
		}

		@Override
		protected void onPostExecute(String result) {
			// The spinner closes first, so it disappears whatever the reply is.
			mpDialog.cancel();
			try {
				// The reply must be a JSON object: "code" equal to "ok" finishes the activity, any
				// other code shows its "tips" text, and unparsable text shows opeFailed.
				JSONObject json = new JSONObject(result);
				if (json.getString("code").equals("ok")) {
					File file = new File(filePath);
					Toast.makeText(OpenFileActivity.this, R.string.opeSuccess, Toast.LENGTH_SHORT)
							.show();
					finish();
				} else {
					Toast.makeText(OpenFileActivity.this, json.getString("tips"),
							Toast.LENGTH_SHORT).show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(OpenFileActivity.this, R.string.opeFailed, Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
	}
}
