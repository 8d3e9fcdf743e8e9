// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactContext): the host hands in the
// event emitter that its JavaScript side listens on.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {

	private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

	public ReactContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
		super(base);
		this.emitter = emitter;
	}

	public <T> T getJSModule(Class<T> type) {
		return type.cast(emitter);
	}
}
