// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A small multipart/form-data reader: fields go to the parameters, files to the uploads. */
final class Multipart {

	private Multipart() {
	}

	/** The boundary named in a multipart Content-Type, or null. */
	static String boundary(String contentType) {
		for (String part : contentType.split(";")) {
			String p = part.trim();
			if (p.regionMatches(true, 0, "boundary=", 0, 9)) {
				String b = p.substring(9).trim();
				if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return null;
	}

	static void parse(byte[] body, String boundary, Charset charset, Map<String, List<String>> params,
			Map<String, List<Upload>> uploads) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				return; // closing delimiter
			}
			start = skipLineEnd(body, start);
			byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int end = indexOf(body, next, start);
			if (end < 0) {
				return;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || headerEnd > end) {
				pos = end + 2;
				continue;
			}
			String headers = new String(body, start, headerEnd - start, charset);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
			String name = null;
			String filename = null;
			String type = null;
			for (String line : headers.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (key.equalsIgnoreCase("Content-Disposition")) {
					name = attribute(value, "name");
					filename = attribute(value, "filename");
				} else if (key.equalsIgnoreCase("Content-Type")) {
					type = value;
				}
			}
			if (name != null) {
				if (filename != null) {
					uploads.computeIfAbsent(name, k -> new java.util.ArrayList<Upload>())
							.add(new Upload(name, filename, type, content));
				} else {
					params.computeIfAbsent(name, k -> new java.util.ArrayList<String>())
							.add(new String(content, charset));
				}
			}
			pos = end + 2;
		}
	}

	/** The value of name="..." (or name=...) in a Content-Disposition header. */
	private static String attribute(String header, String attr) {
		for (String part : header.split(";")) {
			String p = part.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(attr)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
