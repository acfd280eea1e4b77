/*
 * Stand-in for the NTKO office SDK (static document openers): the SDK is served by no registry and
 * the WPS host app it drives is not installed here. Opening only reports the failure to the
 * lifecycle listener of the component, when one is set.
 */
package com.ntko.app.support;

public class DocumentsAgent {

	public static void editExcel(Params params) {
		reportOpenFailed(params);
	}

	public static void editPresentation(Params params) {
		reportOpenFailed(params);
	}

	private static void reportOpenFailed(Params params) {
		DocumentsCompatAgent agent = DocumentsCompatAgent.current();
		if (agent != null) {
			agent.reportOpenFailed(params.documentTitle);
		}
	}
}
