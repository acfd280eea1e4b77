/*
 * Turns a string into pinyin initials, looking up each character on its own through pinyin4j. It
 * has one static method and keeps no state.
 */
package com.td.lib;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉字的拼音首字母（pinyin4j 的字典）。
 */
public class PinyinUtils {

	/**
	 * 每个字换成它的大写拼音首字母（多音字取第一个读音），英文字母换成大写，其余字符照留。
	 * 例如 "张三" 为 "ZS"，"王Wu" 为 "WWU"。
	 */
	public static String getAlpha(String str) {
		if (str == null) {
			return null;
		}
		StringBuilder alpha = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
			// pinyin4j returns null for characters with no Hanyu reading, such as ASCII, so those
			// fall through to the branches below. Other non-ASCII characters without a reading,
			// such as full-width punctuation, are kept unchanged.
			if (pinyin != null && pinyin.length > 0 && pinyin[0].length() > 0) {
				alpha.append(Character.toUpperCase(pinyin[0].charAt(0)));
			} else if (c < 128) {
				alpha.append(Character.toUpperCase(c));
			} else {
				alpha.append(c);
			}
		}
		return alpha.toString();
	}
}
