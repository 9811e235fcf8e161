package app.dmessage.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.meltanix.dmessage2.Chat;
import com.meltanix.dmessage2.Connection;
import com.meltanix.shared.Query;
import com.meltanix.shared.SearchActivity;

/**
 * dialog click listeners for the Chat, Query and SearchActivity screens
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener
{
	/**
	 * Selects the onClick branch: 0 runs a chat search, 1 deletes a query's signature, 2 fills an
	 * EditText, and any other value fills the search screen. Each constructor stores target and
	 * extra as the types its branch casts them to.
	 */
	public final int action;
	public final Object target;
	public final Object extra;

	public ChoiceClickListener(Chat chat, EditText edit)
	{
		this.action = 0;
		this.target = chat;
		this.extra = edit;
	}

	public ChoiceClickListener(Query query, Query.SignaturePreference signaturePreference)
	{
		this.action = 1;
		this.target = query;
		this.extra = signaturePreference;
	}

	public ChoiceClickListener(View view, String[] choices)
	{
		this.action = 2;
		this.target = view;
		this.extra = choices;
	}

	public ChoiceClickListener(SearchActivity searchActivity, String[] choices)
	{
		this.action = 3;
		this.target = searchActivity;
		this.extra = choices;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (this.action)
		{
		case 0:
		{
			// send a search command for the chat's user and the entered text
			Chat chat = (Chat) this.target;
			EditText edit = (EditText) this.extra;
			// The entered text is appended unchanged after the user name and a space, so spaces in
			// it become part of the command.
			Connection.runCommand("search " + chat.userName + " " + edit.getText());
			return;
		}
		case 1:
		{
			Query query = (Query) this.target;
			Query.SignaturePreference signaturePreference = (Query.SignaturePreference) this.extra;
			query.changed = true;
			// The signature is emptied, and the query is marked as changed.
			signaturePreference.signature = "";
			signaturePreference.refreshSummary();
			return;
		}
		case 2:
		{
			final View view = (View) this.target;
			final String[] choices = (String[]) this.extra;
			dialog.dismiss();
			((EditText) view).setText(choices[which]);
			return;
		}
		default:
		{
			SearchActivity searchActivity = (SearchActivity) this.target;
			String[] choices = (String[]) this.extra;
			dialog.dismiss();
			searchActivity.searchField.setText(choices[which]);
			// Runs the search as if the button were tapped, after the field already holds the
			// chosen user.
			searchActivity.onClick(searchActivity.searchButton);
			((InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
			return;
		}
		}
	}
}
