/*
 * Shows one photo from the shared Bimp lists and can remove it.
 */
package com.td.dynamic.selectpictrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

/**
 * 看一张选好的照片（"ID" 是它在 Bimp 里的位置），可以删掉它；回到申请页时网格重新读 Bimp。
 */
public class PhotoActivity extends BaseActivity {
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectpic_photo);
		id = getIntent().getIntExtra("ID", 0);
		// An ID outside bmp closes the screen before any view is filled.
		if (id < 0 || id >= Bimp.bmp.size()) {
			finish();
			return;
		}
		((ImageView) findViewById(R.id.photo_image)).setImageBitmap(Bimp.bmp.get(id));
		findViewById(R.id.photo_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing the same index from bmp and picked, then decrementing loaded, keeps bmp
				// matched to the first loaded paths.
				Bimp.bmp.remove(id);
				Bimp.picked.remove(id);
				Bimp.loaded--;
				finish();
			}
		});
	}

	public void OnBack(View view) {
		finish();
	}
}
