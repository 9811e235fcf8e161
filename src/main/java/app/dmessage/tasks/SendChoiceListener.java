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
 * recipient, confirming the send, and taking a signature
 */
public final class SendChoiceListener implements DialogInterface.OnClickListener
{
	/**
	 * Kind 0 asks to confirm the picked recipient, 1 sends body to recipient, and any other kind
	 * takes a signature. The constructors fill secondary and payload differently per kind,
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

	public SendChoiceListener(Query query, SignatureView signatureView, Query.SignaturePreference signaturePreference)
	{
		this.kind = 2;
		this.owner = query;
		this.payload = signatureView;
		this.secondary = signaturePreference;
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
			// confirmation step
			dialog.dismiss();
			// which indexes uniqueEntries, so the list must be shown in array order. OK in the new
			// dialog runs kind 1 with that user.
			String user = uniqueEntries[which];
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
			Connection.sendMessage(recipient, body);
			Toast.makeText(messages, body + "\nsent to " + recipient, Toast.LENGTH_LONG).show();
			return;
		}
		default:
		{
			Query query = (Query) this.owner;
			SignatureView signatureView = (SignatureView) this.payload;
			Query.SignaturePreference signaturePreference = (Query.SignaturePreference) this.secondary;
			// An unconfirmed dialog changes nothing.
			if (signatureView.confirmed)
			{
				query.changed = true;
				signaturePreference.signature = signatureView.text;
				signaturePreference.refreshSummary();
			}
			return;
		}
		}
	}
}
