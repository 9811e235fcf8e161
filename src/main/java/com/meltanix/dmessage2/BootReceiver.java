/*
 * Starts the optional log at boot and, when the "autoRun" preference is set, launches the
 * Connection service.
 */
package com.meltanix.dmessage2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Settings.isLogEnabled(context))
            Connection.log.start("");
        Connection.log.add("onBoot...");

        // Run service depending on preferences
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoRun", false)) {
            Connection.log.add("startService");
            try {
                Intent serviceIntent = new Intent(context, Connection.class);
                // From Android O, background apps may not call startService, so a foreground start
                // is used and the service must then promote itself.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(serviceIntent);
                else
                    context.startService(serviceIntent);
            } catch (Exception ex) {
                // A failed start is only logged, so the receiver still finishes and writes
                // "onBoot.".
                Connection.log.error(ex);
            }
        }
        Connection.log.add("onBoot.");
    }
}
