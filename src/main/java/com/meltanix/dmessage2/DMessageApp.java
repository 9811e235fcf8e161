package com.meltanix.dmessage2;

import android.app.Application;

import app.dmessage.tasks.DebugLog;

import util.AppHelper;

public class DMessageApp extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
        String root= AppHelper.getPackagePath(this,"com.meltanix.dmessage2");
        // Keeps the trailing slash so file names can be appended. Stays null without an external
        // root.
        DebugLog.logDir=(root==null)? null : root + "logs/";
        if (Settings.isLogEnabled(this))
            Connection.log.start("");
        // Note and Query read the notes database before the service has started
        SyncNDK.setPaths(AppHelper.getPackagePath(this, "com.meltanix.dnote"), AppHelper.getStoragePath(this));

    }
}
