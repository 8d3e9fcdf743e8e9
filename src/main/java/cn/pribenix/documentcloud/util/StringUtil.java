package cn.pribenix.documentcloud.util;

public class StringUtil {

	/**
	 * 路径的最后一部分，不含扩展名
	 */
	public static String getFileName(String path) {
		return getFileName(path, true);
	}

	/**
	 * 路径的最后一部分（"/" 或 "\" 之后）
	 * @param removeExtension 为 false 时保留扩展名
	 */
	public static String getFileName(String path, boolean removeExtension) {
		if (path == null)
			return null;
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		if (removeExtension && dot >= 0)
			name = name.substring(0, dot);
		return name;
	}
}
