/*
 * Stand-in for the NTKO office SDK (document parameters): the SDK is served by no registry and the
 * WPS host app it drives is not installed here. A plain holder of what the app sets.
 */
package com.ntko.app.support;

public class Params {

	public enum SourceType {
		REMOTE
	}

	public enum OfficeVersion {
		COMPATIBLE,
		LATEST
	}

	public enum OfficeFileType {
		EXCEL,
		EXCEL_X,
		POWER_POINT,
		POWER_POINT_X
	}

	private final SourceType sourceType;
	// A new Params starts with the compatible version until setOfficeVersion is called.
	private OfficeVersion officeVersion = OfficeVersion.COMPATIBLE;
	private int docType;
	private String fileType;
	private OfficeFileType rawFileType;
	private String documentRemoteAddress;
	private String documentUploadAddress;
	String documentTitle;
	private String docMode;

	public Params(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public void setDocType(int docType) {
		this.docType = docType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setRawFileType(OfficeFileType rawFileType) {
		this.rawFileType = rawFileType;
	}

	public OfficeVersion getOfficeVersion() {
		return officeVersion;
	}

	public void setOfficeVersion(OfficeVersion officeVersion) {
		this.officeVersion = officeVersion;
	}

	public void setDocumentRemoteAddress(String documentRemoteAddress) {
		this.documentRemoteAddress = documentRemoteAddress;
	}

	public void setDocumentUploadAddress(String documentUploadAddress) {
		this.documentUploadAddress = documentUploadAddress;
	}

	public void setDocumentTitle(String documentTitle) {
		this.documentTitle = documentTitle;
	}

	public void setDocMode(String docMode) {
		this.docMode = docMode;
	}
}
