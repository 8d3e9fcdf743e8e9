package cn.pribenix.documentcloud.util;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

	private static final String DEFAULT_TYPE = "application/octet-stream";

	/**
	 * In each row, the first entry is the MIME type and the rest are its extensions. Extensions
	 * must be lowercase because the lookup lowercases its input.
	 */
	private static final String[][] TYPES = {
			{ "application/pdf", "pdf" },
			{ "application/caj", "caj" },
			{ "image/vnd.dwg", "dwg", "dwt" },
			{ "image/vnd.dxf", "dxf" },
			{ "application/msword", "doc", "dot" },
			{ "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx" },
			{ "application/vnd.openxmlformats-officedocument.wordprocessingml.template", "dotx" },
			{ "application/vnd.ms-word.template.macroEnabled.12", "dotm" },
			{ "application/rtf", "rtf" },
			{ "application/vnd.ms-excel", "xls", "xlv", "xlt", "xlw" },
			{ "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx" },
			{ "application/vnd.ms-excel.sheet.binary.macroEnabled.12", "xlsb" },
			{ "application/vnd.ms-excel.sheet.macroEnabled.12", "xlsm" },
			{ "application/vnd.ms-excel.template.macroEnabled.12", "xltm" },
			{ "application/vnd.openxmlformats-officedocument.spreadsheetml.template", "xltx" },
			{ "application/vnd.ms-powerpoint", "ppt", "pps", "pot" },
			{ "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx" },
			{ "application/vnd.openxmlformats-officedocument.presentationml.slideshow", "ppsx" },
			{ "application/vnd.openxmlformats-officedocument.presentationml.template", "potx" },
			{ "application/vnd.ms-powerpoint.template.macroEnabled.12", "potm" },
			{ "application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "ppsm" },
			{ "application/vnd.ms-powerpoint.presentation.macroEnabled.12", "pptm" },
			// WPS Office
			{ "application/kswps", "wps", "wpt" },
			{ "application/kset", "et", "ett" },
			{ "application/ksdps", "dps", "dpt" },
			{ "text/plain", "txt" },
			{ "text/x-java-source", "java" },
			{ "text/html", "html" },
			{ "message/rfc822", "mht", "mhtml", "eml", "nws", "mime" },
			// 图片
			{ "image/png", "png" },
			{ "image/jpeg", "jpg", "jpeg" },
			{ "image/gif", "gif" },
			{ "image/svg+xml", "svg" },
	};

	private static final Map<String, String> types = new HashMap<String, String>();
	static {
		// Maps every extension to its row's type. If an extension appeared in two rows, the later
		// row would win.
		for (String[] type : TYPES)
			for (int i = 1; i < type.length; i++)
				types.put(type[i], type[0]);
	}

	/**
	 * @param name 扩展名（pdf）或文件名（a.docx）
	 */
	public static String getMimeType(String name) {
		// The text after the last dot, lowercased: "a.docx" gives "docx" and "A.PDF" gives "pdf".
		// A bare "pdf" has no dot, so lastIndexOf gives -1 and the whole name is kept. The name
		// must not be null.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = types.get(ext);
		// An unknown or empty extension gets the generic binary type.
		return type == null ? DEFAULT_TYPE : type;
	}
}
