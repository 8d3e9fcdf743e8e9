// Stand-in for DocConversion, the maker's conversion service client: the answer to a conversion.
package com.jingyue.DocConversion.common;

public class PribenixDoc {

	private final int code;
	private final String message;

	public PribenixDoc(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
