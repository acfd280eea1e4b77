// Office-server stand-in for tests and local runs (the real office server can't be had).
// Reads the app's own string resources, so that endpoints are registered under the app's string names.
package oaserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's &lt;string&gt; and &lt;string-array&gt; values, read from strings.xml and the other XML files
 * beside it (res/values). Default file: src/main/res/values/strings.xml relative to the working
 * directory; the system property oaserver.strings may name another.
 */
public class AppStrings {

	private final Map<String, String> strings = new HashMap<String, String>();
	private final Map<String, List<String>> arrays = new HashMap<String, List<String>>();
	private final File file;

	public AppStrings() {
		this(new File(System.getProperty("oaserver.strings", "src/main/res/values/strings.xml")));
	}

	public AppStrings(File stringsFile) {
		this.file = stringsFile;
		if (!stringsFile.isFile()) {
			throw new IllegalStateException("oa-server: the app's strings file is missing: "
					+ stringsFile.getAbsolutePath() + " (run from the project root or set -Doaserver.strings)");
		}
		List<File> files = new ArrayList<File>();
		files.add(stringsFile);
		File[] siblings = stringsFile.getAbsoluteFile().getParentFile().listFiles();
		if (siblings != null) {
			Arrays.sort(siblings);
			for (File f : siblings) {
				if (f.getName().endsWith(".xml") && !f.getName().equals(stringsFile.getName())) {
					files.add(f);
				}
			}
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			for (File f : files) {
				Document doc = builder.parse(f);
				NodeList list = doc.getElementsByTagName("string");
				for (int i = 0; i < list.getLength(); i++) {
					Element e = (Element) list.item(i);
					strings.put(e.getAttribute("name"), unescape(e.getTextContent()));
				}
				NodeList arrayList = doc.getElementsByTagName("string-array");
				for (int i = 0; i < arrayList.getLength(); i++) {
					Element e = (Element) arrayList.item(i);
					NodeList items = e.getElementsByTagName("item");
					List<String> values = new ArrayList<String>();
					for (int j = 0; j < items.getLength(); j++) {
						values.add(unescape(items.item(j).getTextContent()));
					}
					arrays.put(e.getAttribute("name"), values);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("oa-server: can't read " + stringsFile.getAbsolutePath(), e);
		}
	}

	/** The string's value (an @string/ reference resolved), or null when the app has no such string. */
	public String get(String name) {
		String value = strings.get(name);
		for (int depth = 0; value != null && value.startsWith("@string/") && depth < 10; depth++) {
			value = strings.get(value.substring("@string/".length()));
		}
		return value;
	}

	/** The string's value; an IllegalStateException names the missing string. */
	public String require(String name) {
		String value = get(name);
		if (value == null) {
			throw new IllegalStateException("oa-server: " + file.getPath() + " has no string named " + name);
		}
		return value;
	}

	/** The items of a string-array (references resolved), or null when the app has no such array. */
	public List<String> array(String name) {
		List<String> items = arrays.get(name);
		if (items == null) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		for (String item : items) {
			String value = item;
			if (item.startsWith("@string/")) {
				value = get(item.substring("@string/".length()));
			}
			values.add(value == null ? item : value);
		}
		return values;
	}

	/** Android resource text: surrounding quotes dropped, backslash escapes read. */
	private static String unescape(String raw) {
		String s = raw.trim();
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			s = s.substring(1, s.length() - 1);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
