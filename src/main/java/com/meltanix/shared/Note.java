/*
 * Edits the free-text notes of one record chosen by the "rowid" extra. The native loadNotes
 * returns JSON whose "notes", "kdnr", "znr" and "items" fields fill the editor, the label and the
 * choice list. Any text change sets modified, and saveNote writes through the native saveNotes
 * only while modified is set, then sets RESULT_OK. Back, the home button and the save menu item
 * all save. Scans started from the menu come back through onActivityResult with request code 1 and
 * are appended to the text.
 */
package com.meltanix.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meltanix.dmessage2.R;

import util.AppHelper;
import util.ItemPickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class Note extends Activity implements TextWatcher, View.OnClickListener {
    public int rowId;
    public boolean modified;
    public TextView label;
    public EditText editor;
    public Button chooseButton;
    public String [] items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note);
        setTitle(R.string.notes);

        if (this.getActionBar() != null) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // A rowId of 0, the default when the extra is missing, skips loading and leaves the editor
        // empty and items null.
        rowId = this.getIntent().getIntExtra("rowid", 0);
        label = (TextView)findViewById(R.id.textLbl);        
        editor = (EditText)findViewById(R.id.editDesc);
        chooseButton = (Button)findViewById(R.id.btnChoose);
        editor.addTextChangedListener(this);
        chooseButton.setOnClickListener(this);
        
        if (rowId > 0) {
            try {
                String str = loadNotes(rowId);
                JSONObject obj = new JSONObject(str);
                editor.setText(obj.getString("notes"));
                label.setText(getResources().getString(R.string.KdNr) + ": " + 
                              obj.getString("kdnr") + "\n" + 
                              getResources().getString(R.string.ZNr) + ": " + 
                              obj.getString("znr"));
                // items feeds the choice dialog opened from onClick.
                JSONArray arr = obj.getJSONArray("items");
                items = new String[arr.length()];
                for (int i = 0; i < arr.length(); ++i) {
                    items[i] = arr.getString(i);
                }
            } catch (Exception e) {
                // A missing field or malformed JSON stops filling at that point; fields already
                // set stay as they are.
                AppHelper.reportError(this, e);
            }            
        }
        
        // setText above fired onTextChanged, so modified is reset here and loaded text alone never
        // counts as an edit; RESULT_CANCELED stays the result unless a save runs.
        modified = false;
        setResult(RESULT_CANCELED);
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        if ((requestCode == 1) && (resultCode == RESULT_OK)){
            // A null intent appends an empty string, and existing text gets a ", " separator
            // first, e.g. "A1" plus a scan of "B2" becomes "A1, B2".
            String contents = (data == null) ? "" : data.getStringExtra("SCAN_RESULT");
            if (editor.getText().length() > 0) {
                editor.append(", ");
            }
            editor.append(contents);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }    
    
    public void saveNote() {
        String str;
        if (!modified) {
            return;
        }
        str = saveNotes(rowId, editor.getText().toString());
        // The string returned by saveNotes is shown only when it is longer than one character.
        if (str != null && str.length() > 1) {
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
        setResult(RESULT_OK);
        modified = false;
    }

    @Override
    public void onBackPressed() {
        // Saving before super.onBackPressed lets setResult take effect before the activity
        // finishes.
        saveNote();
        super.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_note, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else if (item.getItemId() == R.id.mnuClear) {
            // Clearing goes through the text watcher, which marks the note modified, so the empty
            // text is written on the next save.
            editor.setText("");
        } else if (item.getItemId() == R.id.mnuSave) {
            saveNote();
            finish();
        } else if (item.getItemId() == R.id.mnuScan) {
            Intent intent;
            boolean hacks;
            String bModel = Build.MANUFACTURER + " " + Build.MODEL;
            // Two listed device models are sent to the zxing scanner even when the other barcode
            // app is installed.
            hacks = bModel.equalsIgnoreCase("samsung SM-G388F") ||
                    bModel.equalsIgnoreCase("samsung SM-G389F");
            boolean withDG = AppHelper.isPackageInstalled(this, "com.meltanix.dgbarcode");
            try {
                // Either target returns through onActivityResult with request code 1; if starting
                // it throws, the exception message is shown as a toast.
                if (!withDG || hacks) {
                    intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.setPackage("com.google.zxing.client.android");
                    intent.putExtra("SAVE_HISTORY", false);
                } else {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName("com.meltanix.dgbarcode", "com.meltanix.dgbarcode.BarcodeActivity");
                    intent.putExtra("scan", true);
                }
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        modified = true;
    }

    public static native String loadNotes(int rowId);

    public static native String saveNotes(int rowId, String str);

    @Override
    public void onClick(View v) {
        if (v == chooseButton) {
            // items is still null when no note was loaded, as with rowId 0.
            new AlertDialog.Builder(this)
                               .setTitle(R.string.select)
                               .setItems(items, new ItemPickListener(this))
                               .show();            
        }        
    }

}
