// Stand-in for React Native's bridge (com.facebook.react.bridge.Promise): the JavaScript side's promise.
package com.facebook.react.bridge;

public interface Promise {

	void resolve(Object value);
}
