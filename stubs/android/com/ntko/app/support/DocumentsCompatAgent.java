/*
 * Stand-in for the NTKO office SDK (the document component): the SDK is served by no registry and
 * the WPS host app it drives is not installed here. The licence check always refuses, whatever
 * code is given, the WPS app is never found, and opening a document only reports the failure to
 * the lifecycle listener.
 */
package com.ntko.app.support;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ntko.app.office.support.pdf.params.PDFSettings;
import com.ntko.app.office.support.wps.params.WPSWordParameters;
import com.ntko.app.support.appcompat.Product;

public class DocumentsCompatAgent {

	public enum WPSAppEdition {
		PROFESSIONAL
	}

	/**
	 * Receives the component's events. Every method does nothing until overridden.
	 */
	public static class LifecycleListenerImpl {
		public void onDocumentOpenFailed(Exception ex) {
		}

		public void onDocumentClosed(String path, boolean modified) {
		}

		public void onDocServiceAttached(String service) {
		}

		public void onDocServiceDetached(String service) {
		}

		public void onDownloadStart(String source) {
		}

		public void onDownloadFailed(int cause, String source) {
		}

		public void onDownloadComplete(String source) {
		}

		public void onDownloadProgress(long total, long current, int percent, String source) {
		}
	}

	public interface WPSWordParametersCallback {
		WPSWordParameters prepare();
	}

	private static DocumentsCompatAgent instance;

	private LifecycleListenerImpl lifecycleListener;
	private WPSWordParametersCallback wordParametersCallback;

	private DocumentsCompatAgent() {
	}

	public static synchronized DocumentsCompatAgent getInstance(Context context) {
		if (instance == null) {
			instance = new DocumentsCompatAgent();
		}
		return instance;
	}

	static synchronized DocumentsCompatAgent current() {
		return instance;
	}

	/**
	 * Checks the licence code. No code is accepted here: the component stays unlicensed, and the
	 * agent is returned as it is.
	 */
	public DocumentsCompatAgent initialize(Product product, String authorizationCode) {
		return this;
	}

	public void setLifecycleListener(LifecycleListenerImpl lifecycleListener) {
		this.lifecycleListener = lifecycleListener;
	}

	/**
	 * The WPS host app is not installed here, whatever the edition.
	 */
	public boolean isWPSAppInstalled(PackageManager packageManager, WPSAppEdition edition) {
		return false;
	}

	/**
	 * Nothing is ever downloaded, so there is nothing to cancel.
	 */
	public void cancelAllPendingDownload() {
	}

	public DocumentsCompatAgent withParameters(WPSWordParametersCallback callback) {
		this.wordParametersCallback = callback;
		return this;
	}

	public void openServerWordDocument(String title, String downloadUrl, String uploadUrl,
			String localPath, Params.OfficeVersion officeVersion) {
		reportOpenFailed(title);
	}

	public void openServerPDFDocument(String fileName, String downloadUrl, String uploadUrl,
			PDFSettings settings, String localPath) {
		reportOpenFailed(fileName);
	}

	void reportOpenFailed(String document) {
		if (lifecycleListener != null) {
			lifecycleListener.onDocumentOpenFailed(
					new IllegalStateException("文档组件未获授权, 无法打开: " + document));
		}
	}
}
