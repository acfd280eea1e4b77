/*
 * Stand-in for the NTKO office SDK (PDF view modes): the SDK is served by no registry and the WPS
 * host app it drives is not installed here. Only the values the app passes.
 */
package com.ntko.app.office.support.pdf.params;

public enum PDFViewMode {
	READ,
	WRITE
}
