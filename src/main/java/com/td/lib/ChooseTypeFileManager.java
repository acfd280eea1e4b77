/*
 * Lists one folder's files that end with the requested extension, and its subfolders if asked. The
 * user can walk into subfolders, and tapping a file returns its absolute path. onCreate reads the
 * extras and installs the click listener. showDir rebuilds the visible rows and rowFiles together,
 * so a row's position always indexes its File.
 */
package com.td.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spiritxinxian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 在一个文件夹里选一种类型的文件（如签批时选印章 .sel 文件）。
 * Extras："path" 文件夹，"type" 扩展名（如 ".sel"），"hasDirectory" 是否也列出子文件夹（可进入）。
 * 点中文件后以 RESULT_OK 和 "file"（完整路径）返回；取消或返回键时不带数据返回。
 */
public class ChooseTypeFileManager extends Activity {

	private TextView pathText;
	private ListView listView;
	private String type;
	private boolean hasDirectory;
	/**
	 * Parallel to the adapter's rows: row i is rowFiles.get(i), and showDir clears and refills
	 * both at once.
	 */
	private final List<File> rowFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_path_chooser);
		pathText = (TextView) findViewById(R.id.file_chooser_path);
		listView = (ListView) findViewById(R.id.file_chooser_list);
		// The shared layout's confirm button is hidden because the only way to choose here is
		// tapping a file.
		findViewById(R.id.file_chooser_ok).setVisibility(View.GONE);
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		hasDirectory = intent.getBooleanExtra("hasDirectory", false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = rowFiles.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					Intent data = new Intent();
					data.putExtra("file", file.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		// The "path" extra is required as the starting folder.
		showDir(new File(intent.getStringExtra("path")));
	}

	/** “取消” */
	public void onCancelChoose(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showDir(File dir) {
		pathText.setText(dir.getAbsolutePath());
		rowFiles.clear();
		List<String> rows = new ArrayList<String>();
		// listFiles gives null for a path that can't be listed, which leaves the list empty.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isHidden()) {
					continue;
				}
				if (file.isDirectory()) {
					if (hasDirectory) {
						rowFiles.add(file);
						rows.add(file.getName() + "/");
					}
				} else if (type == null || file.getName().toLowerCase().endsWith(type.toLowerCase())) {
					rowFiles.add(file);
					rows.add(file.getName());
				}
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
