/*
 * Opens a downloaded file by choosing a viewer from its extension and a separate type flag. AIP
 * files, marked by a type of "aip" or "2", go to OpenAipFileActivity whatever their extension.
 * Word, PowerPoint, Excel, PDF and text files open read-only in the WPS package when it is
 * installed, and otherwise through OpenFileUseOtherAPP. OpenFileUseOtherAPP also handles every
 * other extension.
 */
package com.td.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.td.lib.OpenFileUseOtherAPP;
import com.td.lib.isAppAvailible;
import com.td.view.OpenAipFileActivity;

import java.io.File;

public class OpenAlreadyDownloadFileUtils {

	/**
	 * 打开已下载的文件
	 * @param fileType
	 * @param filepath
	 */
	public static void openAlreadyDownloadFile(Context context,String fileType,String filepath) {
		/**
		 * 判断文件类型的后缀名
		 */
		String	fileFormat=filepath.lastIndexOf(".") >= 0 ? filepath.substring(filepath.lastIndexOf("."), filepath.length()) : "";
		
		
		// Checked once up front; the result decides every WPS-or-fallback branch below and is not
		// used for AIP files.
		boolean isavailible = isAppAvailible.isAvilible(context,"cn.wps.moffice_eng");
		/**
		 * 判断是不是aip文件
		 */
		if (!"aip".equals(fileType) && !"2".equals(fileType)) {//不是aip格式
			// fileFormat keeps the leading dot and is compared case-sensitively, so
			// "/x/report.docx" gives ".docx" and matches here, while ".DOCX" or a path with no dot
			// (giving "") falls through to the final else.
			if (".doc".equals(fileFormat)||".docx".equals(fileFormat)) {// 打开Word
				if (isavailible) {// 直接调用用WPS打开
					// Targets the WPS activity by explicit class name with a read-only, buffer-
					// and trace-clearing bundle; FLAG_ACTIVITY_NEW_TASK is needed because starting
					// an activity from a Context that is not an Activity requires a new task.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("OpenMode", "ReadOnly");
					bundle.putBoolean("ClearBuffer", true);
					bundle.putBoolean("ClearTrace", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.intent.action.VIEW");
					intent.setClassName("cn.wps.moffice_eng",
							"cn.wps.moffice.documentmanager.PreStartActivity2");
					intent.setData(Uri.fromFile(new File(filepath)));
					intent.putExtras(bundle);
					context.startActivity(intent);

				} else {// 调用其他应用打开
					OpenFileUseOtherAPP.openFile(context,filepath);
				}
			} else if (".ppt".equals(fileFormat) || ".pptx".equals(fileFormat)) {// 打开PPT
				
				if (isavailible) {// 直接调用WPS打开

					// Same WPS read-only launch as the Word branch, applied to presentations.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("OpenMode", "ReadOnly");
					bundle.putBoolean("ClearBuffer", true);
					bundle.putBoolean("ClearTrace", true);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.intent.action.VIEW");
					intent.setClassName("cn.wps.moffice_eng",
							"cn.wps.moffice.documentmanager.PreStartActivity2");
					intent.setData(Uri.fromFile(new File(filepath)));
					intent.putExtras(bundle);
					context.startActivity(intent);

				} else {// 调用其他应用打开
					OpenFileUseOtherAPP.openFile(context,filepath);
				}
			} else if (".xls".equals(fileFormat) || ".xlsx".equals(fileFormat)) {// 打开excel
				if (isavailible) {// 直接调用WPS打开

					// Same WPS read-only launch, applied to spreadsheets.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("OpenMode", "ReadOnly");
					bundle.putBoolean("ClearBuffer", true);
					bundle.putBoolean("ClearTrace", true);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.intent.action.VIEW");
					intent.setClassName("cn.wps.moffice_eng",
							"cn.wps.moffice.documentmanager.PreStartActivity2");
					intent.setData(Uri.fromFile(new File(filepath)));
					intent.putExtras(bundle);
					context.startActivity(intent);

				} else {// 调用其他应用打开
					OpenFileUseOtherAPP.openFile(context,filepath);
				}

			} else if (".pdf".equals(fileFormat) || ".txt".equals(fileFormat)) {
				
				// PDF and plain text also go to WPS when it is installed.
				if (isavailible) {// 直接调用WPS打开
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("OpenMode", "ReadOnly");
					bundle.putBoolean("ClearBuffer", true);
					bundle.putBoolean("ClearTrace", true);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("android.intent.action.VIEW");
					intent.setClassName("cn.wps.moffice_eng",
							"cn.wps.moffice.documentmanager.PreStartActivity2");
					intent.setData(Uri.fromFile(new File(filepath)));
					intent.putExtras(bundle);
					context.startActivity(intent);

				} else {// 调用其他应用打开
					OpenFileUseOtherAPP.openFile(context,filepath);
				}
			} else {// 如果不是以上类型的文件，那么通过其他应用打开或是查看
				 OpenFileUseOtherAPP.openFile(context,filepath);
			}
		} else {// 是aip文件
			
			// AIP files skip the extension check and are passed to the in-app viewer by path under
			// "filePath".
			Intent intent = new Intent(context, OpenAipFileActivity.class);
			intent.putExtra("filePath", filepath);
			context.startActivity(intent);
		}
	}
}
