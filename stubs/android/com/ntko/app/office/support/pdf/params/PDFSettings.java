/*
 * Stand-in for the NTKO office SDK (PDF settings): the SDK is served by no registry and the WPS
 * host app it drives is not installed here. A plain holder of what the app sets.
 */
package com.ntko.app.office.support.pdf.params;

public class PDFSettings {
	private PDFViewMode viewMode;
	private float annotationThickness;
	private int annotationColor;
	private PDFCommentType commentType;
	private boolean showUploadProgressDialog;
	private boolean deleteLocalFile;

	public void setViewMode(PDFViewMode viewMode) {
		this.viewMode = viewMode;
	}

	public void setAnnotationThickness(float annotationThickness) {
		this.annotationThickness = annotationThickness;
	}

	public void setAnnotationColor(int annotationColor) {
		this.annotationColor = annotationColor;
	}

	public void setCommentType(PDFCommentType commentType) {
		this.commentType = commentType;
	}

	public void setShowUploadProgressDialog(boolean showUploadProgressDialog) {
		this.showUploadProgressDialog = showUploadProgressDialog;
	}

	public void setDeleteLocalFile(boolean deleteLocalFile) {
		this.deleteLocalFile = deleteLocalFile;
	}
}
