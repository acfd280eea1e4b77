/*
 * Search form for workflow runs. onCreate fills a spinner with two localized labels, and OnOK
 * sends the typed run id, the run name and a filter type derived from the spinner choice to
 * work_flow_searchresult. OnBackToList closes the screen.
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

public class work_flow_search extends BaseActivity{
	
	private ArrayAdapter<String> adapter;
	private String run_id;
	private String run_name;
	private EditText run_id_text;
	private EditText run_name_text;
	private  Spinner spinner; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_flow_search);
		
		run_id_text = (EditText) findViewById(R.id.editName);
		run_name_text = (EditText) findViewById(R.id.EditText01);
		
		spinner = (Spinner)findViewById(R.id.spinner1);
		// Items come from getType in the order to-do, then already-handled; OnOK relies on that
		// order.
		adapter = new ArrayAdapter<String>(this,
				R.layout.spinnerstyle, getType());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 
        // 把adapter加载到spinner中
        spinner.setAdapter(adapter);
		 
		
	}
	public void OnOK(View view)
	{
		Intent intent = new Intent(work_flow_search.this,work_flow_searchresult.class);
		String fType;
		
		// Position 0, the to-do label, maps to index; any other position maps to over, and with
		// two items that is only the already-handled label.
		if(spinner.getSelectedItemPosition() == 0)
			fType = "index";
		else 
			fType = "over";
		
		run_id = run_id_text.getText().toString();
		run_name = run_name_text.getText().toString();
		
		// Empty fields are sent as empty strings, not left out, under the keys run_id, run_name
		// and FTYPE.
		intent.putExtra("run_id", run_id);
		intent.putExtra("run_name", run_name);
		intent.putExtra("FTYPE", fType);
		
		 startActivity(intent);
		
	}
	/**
	 * Adding or reordering labels here changes which positions OnOK maps to index and over.
	 */
	private List<String> getType() {

		final String  type_start  = getString(R.string.workflow_todo);
		final String   type_over = getString(R.string.workflow_already_handle);
		 
		List<String> list = new ArrayList<String>();
     
        list.add(type_start);
        list.add(type_over);
      
		
		return list;
		
	}
	public void OnBackToList(View view)
	{
		finish();
	}

}
