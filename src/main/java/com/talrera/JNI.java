/*
 * Loads the native talrera library when the class is first used, and reaches its functions through
 * one lazily created shared instance.
 */
package com.talrera;

import android.app.Activity;

public class JNI {
	
	static {
		System.loadLibrary("talrera");
	}
	
	public native boolean valid();

	public native void init(Activity activity);

	public native void setAppDir(String appDir);

	public native void setRemainingPikachu(int pikachu);

	public native int getRemainingPikachu();

	private static JNI instance = null;

	private JNI() {
	}

	/**
	 * Creates the instance on first call; later calls return that same object.
	 */
	public static JNI getInstance() {
		if (instance == null) {
			instance = new JNI();
		}
		return instance;
	}
}
