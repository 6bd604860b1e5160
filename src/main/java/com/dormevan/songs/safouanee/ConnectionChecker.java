package com.dormevan.songs.safouanee;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the system has a connected network. The app's start gives it the Context once.
 */
final class ConnectionChecker
{
	private static Context context;

	static void setContext(Context ctx)
	{
		context = ctx.getApplicationContext();
	}

	static boolean isConnected()
	{
		if (context == null) {
			return false;
		}

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;

		return (info != null) && info.isConnected();
	}
}
