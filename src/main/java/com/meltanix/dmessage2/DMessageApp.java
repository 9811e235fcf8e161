package com.meltanix.dmessage2;

import android.app.Application;

import app.dmessage.tasks.DebugLog;

import helpers.PathHelper;

public class DMessageApp extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
        String root= PathHelper.getExternalRoot(this,"com.meltanix.dmessage2");
        // Keeps the trailing slash so file names can be appended. Stays null without an external
        // root.
        DebugLog.logDir=(root==null)? null : root + "logs/";
        if (Settings.isLogEnabled(this))
            Connection.log.start("");

    }
}
