/*
 * Shows the text passed in the "msg" extra, as DMessage does for its about text, and gives the OK
 * button a MsgFinishListener built on this activity.
 */
package com.meltanix.dmessage2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.dmessage.tasks.MsgFinishListener;

public class Msg extends Activity {
    /**
     * Called when the activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.msg);
        super.onCreate(savedInstanceState);
        TextView v= (TextView) findViewById(R.id.tvMsg);
        v.setText(getIntent().getStringExtra("msg"));
        findViewById(R.id.btnOK).setOnClickListener(new MsgFinishListener(this));
    }


}
