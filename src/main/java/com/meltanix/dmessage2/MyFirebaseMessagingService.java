package com.meltanix.dmessage2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Objects;

import util.AppHelper;

import r1.o_2;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    @Override
    public void d(o_2 remoteMessage)
    {
        Connection.log.add("FB:onMessageReceived");

        if (remoteMessage.h().size() > 0)
        {
            Objects.toString(remoteMessage.h());
        }
        if (remoteMessage.i() != null)
        {
            int level = AppHelper.debugLevel;
            String title = remoteMessage.i().a;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Same rule as autoConnectIfEnabled: with autoConnect set, a connected service only
        // restarts a dead sync thread, and any other state starts the service.
        if (prefs.getBoolean("autoConnect",false))
        {
            if (Connection.state==1)
            {
                if (Connection.syncThread==null || !Connection.syncThread.isAlive())
                    Connection.instance.syncReconnect();
            }
            else
                startService(new Intent(this, Connection.class));
        }

    }

    @Override
    public void e(String token)
    {
        // The token is saved first. A connected service is then moved to state 2, logged out and reconnected.
        Settings.saveToken(this, token);
        if (Connection.instance!=null && Connection.state==1)
        {
            Connection.instance.setState(2);
            Connection.runCommand("logout");
            Connection.instance.syncReconnect();
        }
        Connection.log.add("FB:onTokenRefresh");

    }







}
