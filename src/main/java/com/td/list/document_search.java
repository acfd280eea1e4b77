/*
 * Search form for documents: a number field, a name field, and a spinner of three document types.
 * OnOK packs the entered values and the chosen type number into an intent for the search result
 * screen.
 */
package com.td.list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 公文搜索
 *
 */
public class document_search extends BaseActivity {

	private EditText run_id_text;
	private EditText run_name_text;
	private Spinner spinner;
	private String run_id;//查询的编号
	private String run_name;//查询的名称
	private ArrayAdapter<String> adapter;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.document_search);
		
		run_id_text = (EditText)findViewById(R.id.editName) ;
		run_name_text = (EditText)findViewById(R.id.EditText01) ;
		
		spinner = (Spinner) findViewById(R.id.spinner1);
		// Spinner items come from getType, so their positions follow that list's order.
		adapter = new ArrayAdapter<String>(this,R.layout.spinnerstyle,getType() );
		adapter .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	
		}
	
	/**
	 * 跳转到查询结果页面
	 * @param OK
	 */
	public void OnOK(View OK){

		Intent intent = new Intent(document_search.this,document_searchresult.class);
		// Read when OK is pressed; empty fields are passed on as empty strings.
		run_id = run_id_text.getText().toString();
		run_name = run_name_text.getText().toString();
		// The position plus one gives the type number, so the order in getType matters: done is 1,
		// to do is 2, to sign is 3. Example: choosing the second item gives doc_type 2.
		int doc_type = spinner.getSelectedItemPosition() +1;
		System.out.println("选择的类型编号为：：：：：：：：："+doc_type);
		intent.putExtra("doc_type",doc_type);
		intent.putExtra("run_id", run_id);
		intent.putExtra("run_name",run_name);
		
		
		startActivity(intent);
	}
	
	//筛选条件类型：三种
	private List<String> getType(){
		String over = "已办公文";
		String todo = "待办公文";
		String agent= "待签收公文";
		
		// Keep this order in step with the doc_type numbers built in OnOK.
		List<String> data = new ArrayList<String>();
		data.add(over);
		data.add(todo);
		data.add(agent);
		return data;
		
	}
	
	
	public void OnBackToList(View main){
    	finish();
    }
}
