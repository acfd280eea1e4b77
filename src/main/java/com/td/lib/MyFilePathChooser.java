/*
 * Storage-card browser that returns a folder or a file. Its three protected hooks cover the start
 * directory, file-or-folder mode and how the result is delivered, and subclasses override them.
 * showDir sets currentDir and rebuilds rowFiles in step with the adapter rows. Clicks, the confirm
 * button and the back key all act on that shared state.
 */
package com.td.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 在存储卡上选一个文件夹（如附件的保存位置）。点文件夹进入，点“返回上一级”回到上层，
 * 点“确定”选中当前文件夹，以 RESULT_OK 和 "path" 返回；取消或返回键时不带数据返回。
 * 从存储卡的 TongDa 目录开始（没有时从存储卡根目录开始）。
 * 调用方传 "isChooseFile" = false，只选文件夹。
 */
public class MyFilePathChooser extends Activity {

	private static final String UP_ITEM = "返回上一级";

	private TextView pathText;
	private ListView listView;
	private File currentDir;
	/** 列表里每一行对应的文件；“返回上一级”那一行对应上层目录 */
	private final List<File> rowFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_path_chooser);
		pathText = (TextView) findViewById(R.id.file_chooser_path);
		listView = (ListView) findViewById(R.id.file_chooser_list);
		// In file mode a file is chosen by tapping it, so the button that confirms the current
		// folder is hidden.
		if (isChooseFile()) {
			findViewById(R.id.file_chooser_ok).setVisibility(View.GONE);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = rowFiles.get(position);
				// The up row holds the parent directory, so it takes this branch as well.
				if (file.isDirectory()) {
					showDir(file);
				} else {
					deliverResult(file);
				}
			}
		});
		showDir(getStartDir());
	}

	/** 开始时显示的目录 */
	protected File getStartDir() {
		File tongda = new File(Environment.getExternalStorageDirectory(), "TongDa");
		return tongda.isDirectory() ? tongda : Environment.getExternalStorageDirectory();
	}

	/** true 时列出文件并选文件，false 时只列文件夹、选文件夹 */
	protected boolean isChooseFile() {
		return getIntent().getBooleanExtra("isChooseFile", false);
	}

	/** 把选中的文件或文件夹交回调用方并关闭 */
	protected void deliverResult(File chosen) {
		Intent intent = new Intent();
		intent.putExtra("path", chosen.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}

	/** “确定”：选中当前文件夹 */
	public void onChooseCurrent(View view) {
		// Goes through the deliverResult hook, so a subclass's result code and extra apply here
		// too.
		deliverResult(currentDir);
	}

	/** “取消” */
	public void onCancelChoose(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键先回到上一级目录，已在最上层时关闭
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoUp()) {
			showDir(currentDir.getParentFile());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean canGoUp() {
		File parent = currentDir.getParentFile();
		// A parent that can't be listed (listFiles gives null) ends upward travel, so the up row
		// disappears and the back key closes the screen.
		return parent != null && parent.listFiles() != null;
	}

	private void showDir(File dir) {
		// currentDir must be set before canGoUp, which reads it.
		currentDir = dir;
		pathText.setText(dir.getAbsolutePath());
		rowFiles.clear();
		List<String> rows = new ArrayList<String>();
		if (canGoUp()) {
			rowFiles.add(dir.getParentFile());
			rows.add(UP_ITEM);
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Folders come first, then names ignoring case: "b/", "A.txt", "a/" sorts to
					// "a/", "b/", "A.txt".
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			boolean chooseFile = isChooseFile();
			for (File file : files) {
				if (file.isHidden()) {
					continue;
				}
				if (file.isDirectory()) {
					rowFiles.add(file);
					rows.add(file.getName() + "/");
				} else if (chooseFile) {
					rowFiles.add(file);
					rows.add(file.getName());
				}
			}
		}
		// A new adapter is built each time, and row i always matches rowFiles index i, including
		// the up row at 0.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
