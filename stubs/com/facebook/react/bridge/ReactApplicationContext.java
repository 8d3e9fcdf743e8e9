// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactApplicationContext).
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ReactContext {

	public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
		super(base, emitter);
	}
}
