/*
 * Asks for a password in a dialog-style activity. Launched with an "ask" extra, it takes a single
 * entry; otherwise it asks twice for confirmation. OK validates the input and returns it in the
 * "pwd" extra with RESULT_OK, while Cancel finishes without setting a result. The soft keyboard is
 * forced visible on create and hidden on destroy.
 */
package com.meltanix.dmessage2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class dlgPassword extends Activity implements View.OnClickListener {
    public EditText passwordField, confirmField; 
    public Button btnOk, btnCancel;
    public boolean askOnly;
    public TextView confirmLabel;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwd);
        btnOk = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        confirmLabel = (TextView)findViewById(R.id.tv2);
        passwordField = (EditText)findViewById(R.id.ed1);
        confirmField = (EditText)findViewById(R.id.ed2);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The assignment inside the condition records whether the "ask" extra is present; in that
        // mode the confirmation label and field are hidden.
        if (askOnly = getIntent().hasExtra("ask")) {
            confirmLabel.setVisibility(View.GONE);
            confirmField.setVisibility(View.GONE);
            setTitle(R.string.pwdAsk);
        } else {
            setTitle(R.string.pwdSet);
        }
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancel) {
            // cancel only closes the dialog
        } else if (v == btnOk) {
            final String pass = passwordField.getText().toString();
            final String repass = confirmField.getText().toString();
            AlertDialog.Builder builder;
            // In confirm mode, entries that differ show the not-matching alert and keep the dialog
            // open; in ask mode the confirmation field is ignored.
            if (!(askOnly || pass.equals(repass))) {
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.pwdNotMatch).show();
                return;
            }
            
            // An empty password is rejected with the same message after the match check, so two
            // empty fields still fail here.
            if (pass.isEmpty()) {
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.pwdNotMatch).show();
                return;
            }
            
            setResult(RESULT_OK, new Intent().putExtra("pwd", pass));
            
        } else {
            // Clicks from any other view return without finishing.
            return;
        }
        finish();
    }
    
    
}
