/*
 * Collects area, phone number and postal code and opens tel_noview with all three as extras,
 * passing empty fields as empty strings. If every field is empty it shows an alert instead of
 * searching.
 */
package com.td.list;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;
import com.td.view.tel_noview;

public class tel_nosearch extends BaseActivity {
	
	private EditText editArea,editTel_no,editPost_no;   

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tel_nosearch);
		
		//获取界面控件
		editArea=(EditText)findViewById(R.id.editArea);
	    editTel_no=(EditText)findViewById(R.id.editTel_no);
	    editPost_no=(EditText)findViewById(R.id.editPost_no);
	    
	}

	public void OnSearch(View v){//查询
		String strArea=editArea.getText().toString();
        String strTel_no=editTel_no.getText().toString();
        String strPost_no=editPost_no.getText().toString();
        
        // There is no trimming, so a field holding only spaces counts as filled and the search
        // goes ahead.
        if(strArea.equals("")&&strTel_no.equals("")&&strPost_no.equals("")){
        	alert();       
        } else{
        	Intent intent=new Intent();
					
			intent.putExtra("strArea", strArea);
			intent.putExtra("strTel_no", strTel_no);
			intent.putExtra("strPost_no", strPost_no);
			intent.setClass(tel_nosearch.this, tel_noview.class);
			startActivity(intent);
		}
	}
	
	public void OnBackToMain(View v){//返回主页面
		finish();	
	}
	
	public void alert() {
		String queryfailed = getString(R.string.queryfailed);
		String least_one_query = getString(R.string.least_one_query);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(queryfailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(least_one_query);
		// A null listener leaves the button to just close the dialog.
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	
}
