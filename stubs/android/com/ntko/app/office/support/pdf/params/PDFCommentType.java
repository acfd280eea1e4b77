/*
 * Stand-in for the NTKO office SDK (PDF comment input types): the SDK is served by no registry and
 * the WPS host app it drives is not installed here. Only the value the app passes.
 */
package com.ntko.app.office.support.pdf.params;

public enum PDFCommentType {
	USE_FINGER
}
