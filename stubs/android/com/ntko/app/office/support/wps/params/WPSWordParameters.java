/*
 * Stand-in for the NTKO office SDK (Word document parameters): the SDK is served by no registry
 * and the WPS host app it drives is not installed here. A plain holder of what the app sets.
 */
package com.ntko.app.office.support.wps.params;

public class WPSWordParameters {
	private String username;
	private boolean revisionMode;
	private int inkColor;
	private float inkWidth;
	private boolean usePenMode;
	private String openInView;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setRevisionMode(boolean revisionMode) {
		this.revisionMode = revisionMode;
	}

	public void setInkColor(int inkColor) {
		this.inkColor = inkColor;
	}

	public int getInkColor() {
		return inkColor;
	}

	public void setInkWidth(float inkWidth) {
		this.inkWidth = inkWidth;
	}

	public void setUsePenMode(boolean usePenMode) {
		this.usePenMode = usePenMode;
	}

	public void setOpenInView(String openInView) {
		this.openInView = openInView;
	}
}
