/*
 * Stand-in for the DianJu document view SDK: the SDK (a native renderer) is served by no registry
 * and can't run here. The view renders nothing and takes no strokes. Opening a file records the
 * path and keeps its bytes (success when the file exists); getFile gives those bytes back, so
 * saving writes the loaded document to the target path. The licence check refuses every key.
 */
package com.dianju.showpdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DJContentView extends View {
	private static final int RESULT_OK = 1;
	private static final int RESULT_FAILED = 0;

	/** Set when a pop-up writing area is touched; nothing is touched here. */
	public boolean ispopWrite = false;
	/** Index of the pop-up area last touched, -1 for none. */
	public int currPopArea = -1;

	private String filePath;
	private byte[] fileBytes;
	private int currPage = 1;
	private int currAction = 0;
	private int penWidth;
	private int penColor;
	private boolean useFingerWrite;
	private int viewNo;
	private Handler myhandler;

	public DJContentView(Context context) {
		super(context);
	}

	/**
	 * A writing pad of the given size over a background picture.
	 */
	public DJContentView(Context context, boolean isPad, int width, int height, int type,
			boolean showBackground, Bitmap background) {
		super(context);
	}

	public void setValue(String name, String value) {
	}

	/**
	 * Records the path and keeps the file's bytes. Answers 1 when the file was read, 0 otherwise.
	 */
	public int openTempFile(String path) {
		filePath = path;
		fileBytes = null;
		if (path == null) {
			return RESULT_FAILED;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return RESULT_FAILED;
		}
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			fileBytes = out.toByteArray();
			currPage = 1;
			return RESULT_OK;
		} catch (IOException e) {
			return RESULT_FAILED;
		}
	}

	/**
	 * The loaded document's bytes, or null when nothing was loaded.
	 */
	public byte[] getFile() {
		return fileBytes;
	}

	/**
	 * No key is accepted: the answer is never 1.
	 */
	public int verifyLic(String key) {
		return RESULT_FAILED;
	}

	public String getserialno() {
		return "";
	}

	public void setPenProp(int width, int color) {
		penWidth = width;
		penColor = color;
	}

	public void setUseFingerWrite(boolean useFingerWrite) {
		this.useFingerWrite = useFingerWrite;
	}

	public void insertNote(String name, int type, int page, int left, int top, int right, int bottom) {
	}

	public void pasteNodesToArea(String name, String nodes) {
	}

	public void freshPDF() {
	}

	public void addSeal(String sealPath, String pfxPath, String pfxPassword, int type) {
	}

	public int getCurrPage() {
		return currPage;
	}

	/**
	 * Nothing is rendered, so there are no pages to move between.
	 */
	public void changePage(int step) {
	}

	public void setScreeanChange(boolean changed) {
	}

	public void setCurrAction(int action) {
		currAction = action;
	}

	public int getCurrAction() {
		return currAction;
	}

	public void undoAll(boolean all) {
	}

	public void setMyhandler(Handler handler) {
		myhandler = handler;
	}

	public void setViewNo(int viewNo) {
		this.viewNo = viewNo;
	}

	/**
	 * No strokes are taken, so there are no nodes.
	 */
	public String getNodes() {
		return "";
	}

	/**
	 * Nothing is drawn, so there is no picture.
	 */
	public Bitmap getcurrSmallBitmap(int width, int height) {
		return null;
	}

	public Bitmap getSpacebar(int width) {
		return null;
	}

	public void disposeResource() {
		fileBytes = null;
	}
}
