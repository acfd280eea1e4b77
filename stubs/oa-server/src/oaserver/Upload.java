// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

/** A file sent in a multipart/form-data body: the form field, the file name and the bytes. */
public class Upload {
	public final String field;
	public final String filename;
	public final String contentType;
	public final byte[] bytes;

	public Upload(String field, String filename, String contentType, byte[] bytes) {
		this.field = field;
		this.filename = filename;
		this.contentType = contentType;
		this.bytes = bytes;
	}
}
