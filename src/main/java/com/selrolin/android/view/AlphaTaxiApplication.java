package com.selrolin.android.view;

import android.app.Application;
import android.content.Context;

/**
 * The app's start: keeps its context for the code that has none of its own.
 */
public class AlphaTaxiApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// getContext returns null to any caller that runs before this line.
		context = this;
	}

	public static Context getContext() {
		return context;
	}
}
