package app.dmessage.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.DMessage;
import com.meltanix.dmessage2.R;
import com.meltanix.shared.Query;

import util.SignatureView;

/**
 * dialog click listeners for the DMessage and Query screens: choosing a
 * recipient, confirming the send, and taking an entered query
 */
public final class SendChoiceListener implements DialogInterface.OnClickListener
{
	/**
	 * Kind 0 asks to confirm the picked recipient, 1 sends body to recipient, and any other kind
	 * forwards an entered query. The constructors fill secondary and payload differently per kind,
	 * and onClick casts to match.
	 */
	public final int kind;
	public final Object owner;
	public final Object secondary;
	public final Object payload;

	public SendChoiceListener(DMessage messages, String[] uniqueEntries, String body)
	{
		this.kind = 0;
		this.owner = messages;
		this.payload = uniqueEntries;
		this.secondary = body;
	}

	public SendChoiceListener(DMessage messages, String recipient, String body)
	{
		this.kind = 1;
		this.owner = messages;
		this.secondary = recipient;
		this.payload = body;
	}

	public SendChoiceListener(Query query, SignatureView editFieldDialog, Query.SignaturePreference queryForwarder)
	{
		this.kind = 2;
		this.owner = query;
		this.payload = editFieldDialog;
		this.secondary = queryForwarder;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (this.kind)
		{
		case 0:
		{
			DMessage messages = (DMessage) this.owner;
			String[] uniqueEntries = (String[]) this.payload;
			String body = (String) this.secondary;
			int none = DMessage.NONE;
			final int item = which;
			// confirmation step
			dialog.dismiss();
			// which indexes uniqueEntries, so the list must be shown in array order. OK in the new
			// dialog runs kind 1 with that user.
			String user = uniqueEntries[item];
			String text = messages.getString(R.string.SendText, user);
			new AlertDialog.Builder(messages).setIcon(R.drawable.meltanix_green)
					.setMessage(text).setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new SendChoiceListener(messages, user, body)).show();
			return;
		}
		case 1:
		{
			DMessage messages = (DMessage) this.owner;
			String recipient = (String) this.secondary;
			String body = (String) this.payload;
			int none = DMessage.NONE;
			Connection.sendMessage(recipient, body);
			Toast.makeText(messages, body + "\nsent to " + recipient, Toast.LENGTH_LONG).show();
			return;
		}
		default:
		{
			Query query = (Query) this.owner;
			SignatureView editFieldDialog = (SignatureView) this.payload;
			Query.SignaturePreference queryForwarder = (Query.SignaturePreference) this.secondary;
			final int item = Query.NONE;
			// An unconfirmed dialog forwards nothing and leaves submitted unchanged.
			if (editFieldDialog.confirmed)
			{
				query.changed = true;
				queryForwarder.signature = editFieldDialog.text;
				queryForwarder.refreshSummary();
			}
			return;
		}
		}
	}
}
