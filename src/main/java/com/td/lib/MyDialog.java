/*
 * An AlertDialog builder with a title, an icon, a message and two buttons, which records the
 * choice as 1 for the positive button and 2 for the negative.
 */
package com.td.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyDialog extends AlertDialog.Builder
{
	int result;
	public MyDialog(Context context, String titlecontent, int icon,  String message,String positiveText, String negativeText) 
	{
		super(context);
	    setTitle(titlecontent);
	    setIcon(icon);
		setMessage(message);
		setPositiveButton(positiveText, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				System.out.println("点击删除！！！");
				result = 1;
			}
		});
		setNegativeButton(negativeText, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				System.out.println("取消删除```");
				result = 2;
			}
		});
	}
	/**
	 * Reads 0 until a button is clicked, because result is set only in the click callbacks, not
	 * when the dialog is shown.
	 */
	public int result()
	{
		return result;
	}

}
