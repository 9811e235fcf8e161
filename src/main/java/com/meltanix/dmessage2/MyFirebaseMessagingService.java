/*
 * Handles Firebase Cloud Messaging events for the app. An incoming message is logged and, when the
 * "autoConnect" preference is on, wakes the Connection service: a connected service with a missing
 * or dead sync thread gets syncReconnect, and any other state starts the service. A refreshed
 * token is saved through Settings, and a connected service then logs out and reconnects.
 */
package com.meltanix.dmessage2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import util.AppHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Connection.log.add("FB:onMessageReceived");

        if (remoteMessage.getData().size() > 0)
        {
            Objects.toString(remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null)
        {
            int level = AppHelper.debugLevel;
            String title = remoteMessage.getNotification().getTitle();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("autoConnect",false))
        {
            // Connection.instance is expected to be set whenever the state is CONNECTED.
            if (Connection.state==Connection.CONNECTED)
            {
                if (Connection.syncThread==null || !Connection.syncThread.isAlive())
                    Connection.instance.syncReconnect();
            }
            else
                startService(new Intent(this, Connection.class));
        }

    }

    @Override
    public void onNewToken(String token)
    {
        // The token is saved first. A connected service is then moved to DISCONNECTING, logged out and reconnected.
        Settings.saveToken(this, token);
        if (Connection.instance!=null && Connection.state==Connection.CONNECTED)
        {
            Connection.instance.setState(Connection.DISCONNECTING);
            Connection.runCommand("logout");
            Connection.instance.syncReconnect();
        }
        Connection.log.add("FB:onTokenRefresh");

    }







}
