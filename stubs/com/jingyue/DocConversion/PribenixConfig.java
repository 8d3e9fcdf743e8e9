// Stand-in for DocConversion, the maker's conversion service client (its server cannot be had here).
package com.jingyue.DocConversion;

public class PribenixConfig {

	private final String name;

	public PribenixConfig(String name) {
		this.name = name;
	}
}
