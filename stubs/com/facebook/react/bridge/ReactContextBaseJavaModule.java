// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactContextBaseJavaModule): a native module.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule {

	public ReactContextBaseJavaModule(ReactApplicationContext context) {
	}

	/** the name JavaScript finds the module under */
	public abstract String getName();
}
