package cn.pribenix.documentcloud.util;

import java.util.regex.Pattern;

public class UrlEncoderUtils {

	private static final Pattern ENCODED = Pattern.compile("%[0-9a-fA-F]{2}");

	/**
	 * 文本中是否已有 URL 编码（%XX）
	 */
	public static boolean hasUrlEncoded(String text) {
		return ENCODED.matcher(text).find();
	}
}
