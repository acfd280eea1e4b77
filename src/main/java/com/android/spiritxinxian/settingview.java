/*
 * Settings screen: it opens the address-edit and signature screens, switches among blue, red and
 * black themes, and offers to delete the cached database. The user id stored at login in the
 * "login" preferences picks the DataBaseHelper, and the delete confirmation later removes the
 * database for that same id. Each theme button stores its style through PreferenceHelper and then
 * calls reload.
 */
package com.android.spiritxinxian;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.td.lib.BaseActivity;
import com.td.lib.DataBaseHelper;
import com.td.lib.PreferenceHelper;

public class settingview extends BaseActivity{

	private SharedPreferences Shared;
	private RelativeLayout addressedit;
	private RelativeLayout signature;
	private RelativeLayout deletedatabase;
	private String myUid;
    private DataBaseHelper mDatabaseHelper;

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_view);

        Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
        myUid = Shared.getString("UID", "");
        // Created with the application context and the stored UID, which may be "" when no login
        // was saved. The same myUid is passed again when deleting.
        mDatabaseHelper = new DataBaseHelper(getApplicationContext(), myUid);

        addressedit = (RelativeLayout)findViewById(R.id.relativeLayout2);
        signature = (RelativeLayout)findViewById(R.id.relativeLayout5);
        deletedatabase = (RelativeLayout)findViewById(R.id.relativeLayout55);
		Button blue = (Button)findViewById(R.id.color_blue);
		Button red = (Button)findViewById(R.id.color_red);
		Button black = (Button)findViewById(R.id.color_black);
        
        addressedit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(settingview.this,addressedit.class);
				settingview.this.startActivity(intent);
			}        	
        });
        
        signature.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(settingview.this,signature.class);
				settingview.this.startActivity(intent);
			}        	
        });
		blue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The theme is stored before reload is called, so the reloaded screen can pick up
				// the new style.
				PreferenceHelper.setTheme(settingview.this, R.style.AppTheme_Blue);
				reload();
			}
		});
		red.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceHelper.setTheme(settingview.this, R.style.AppTheme_Red);
				reload();
			}
		});
		black.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreferenceHelper.setTheme(settingview.this, R.style.AppTheme_Black);
				reload();
			}
		});
		deletedatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the no-argument overload below directly. It builds and shows its dialog at
                // once, and the returned Dialog is not used here.
                onCreateDialog()   ;
            }
        });
    }

	public void OnBack(View view) {		
		finish();		
	}

    /**
     * Asks for confirmation before clearing cached data. Only the positive button deletes; the
     * negative button just dismisses. A new dialog is built on each tap.
     */
    protected Dialog onCreateDialog() {
        String td_oa = getString(R.string.td_oa);
        String okLabel = getString(R.string.ok);
        String cancelLabel = getString(R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_cache_note));
        builder.setTitle(td_oa);
        builder.setPositiveButton(okLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Dismisses first and then deletes the database tied to myUid, using the
                        // application context rather than this activity.
                        mDatabaseHelper.deleteDatabase(getApplicationContext(), myUid);
                    }
                });

        builder.setNegativeButton(cancelLabel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }		    

}
