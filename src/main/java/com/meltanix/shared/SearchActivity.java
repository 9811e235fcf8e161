/*
 * A screen for looking up one contact, built in code as a single-line text field above a button,
 * with this activity listening to both. A tap on the button sends "info" plus the trimmed name
 * through Connection.runCommand. A long press on the field reads the space-separated "users"
 * preference and offers those names in a dialog that ChoiceClickListener handles.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.R;

import app.dmessage.tasks.ChoiceClickListener;

/**
 * Looks a contact up on the server; the info answer shows as a toast. A long press on the field
 * offers the contacts the main screen saved.
 */
public class SearchActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	public EditText searchField;
	public Button searchButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		searchField = new EditText(this);
		searchField.setSingleLine();
		searchField.setOnLongClickListener(this);
		searchButton = new Button(this);
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(this);
		layout.addView(searchField);
		layout.addView(searchButton);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		// Trimming first means a field holding only spaces counts as empty and sends nothing.
		String name = searchField.getText().toString().trim();
		if (v == searchButton && !name.isEmpty())
			Connection.runCommand("info " + name);
	}

	@Override
	public boolean onLongClick(View v) {
		String users = PreferenceManager.getDefaultSharedPreferences(this).getString("users", "");
		// Returning false when no contacts are saved leaves the long press unconsumed, so the
		// field's default handling still runs.
		if (users.isEmpty())
			return false;
		// The split is on single spaces, so "alice bob" gives two items.
		String[] names = users.split(" ");
		new AlertDialog.Builder(this).setTitle(R.string.select)
				.setItems(names, new ChoiceClickListener(this, names)).show();
		return true;
	}
}
