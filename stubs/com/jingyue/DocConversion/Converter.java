// Stand-in for DocConversion, the maker's conversion service client (its server cannot be had here):
// answers code 0 when the uploaded file can be read, otherwise a non-zero code and why.
package com.jingyue.DocConversion;

import com.jingyue.DocConversion.common.PribenixDoc;

import java.io.File;

public class Converter {

	private PribenixConfig config;

	public void setConfig(PribenixConfig config) {
		this.config = config;
	}

	public PribenixDoc convert(String token, String filePath, String creator, String userID) {
		File file = new File(filePath);
		if (!file.isFile())
			return new PribenixDoc(404, "file not found: " + filePath);
		if (!file.canRead())
			return new PribenixDoc(403, "file cannot be read: " + filePath);
		return new PribenixDoc(0, "converted: " + token);
	}
}
