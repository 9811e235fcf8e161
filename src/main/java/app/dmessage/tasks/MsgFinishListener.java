/*
 * Closes the given Msg activity by calling finish on it whenever the view it is attached to is
 * clicked.
 */
package app.dmessage.tasks;

import android.view.View;

import com.meltanix.dmessage2.Msg;

final public class MsgFinishListener implements View.OnClickListener {
	public final Msg activity;

	@Override
	public final void onClick(View view) {
		activity.finish();
	}

	public MsgFinishListener(Msg activity) {
		this.activity = activity;
	}
}
