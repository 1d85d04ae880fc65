/*
 * Captures, once at application start, the application context, a layout inflater, the default
 * display's pixel size and the screen density into static fields. Only width and height have
 * getters, and both return 0 until onCreate has run.
 */
package com.talrera;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;

public class TalreRaApplication extends Application {

	private static int screenWidth = 0;
	private static int screenHeight = 0;
	
	private static Context appContext = null;
	
	private static LayoutInflater layoutInflater = null;
	
	private static float screenDensity = 1.0f;
	
	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
        
        layoutInflater = LayoutInflater.from(appContext);

    	WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();
    	// Read only here, so a later rotation or display change does not update these values.
    	screenWidth = display.getWidth();
    	screenHeight = display.getHeight();
    	
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	// Density stays at 1.0 until this line runs.
    	screenDensity = metrics.density;
	}
}
