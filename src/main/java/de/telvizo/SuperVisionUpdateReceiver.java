package de.telvizo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SuperVisionUpdateReceiver extends BroadcastReceiver {

	/**
	 * Only logs that an update intent was received.
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Logs under the AnchorGuard tag; the intent's contents are not read.
    	Log.i("AnchorGuard", "Received update Intent!");
    }
}
