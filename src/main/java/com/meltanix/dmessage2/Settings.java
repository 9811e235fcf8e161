/*
 * Presents the app's preference screen, keeps each preference's summary showing its current value,
 * and stores the login password only as the result of NDK.encode under the key "pwd". onCreate
 * fills all summaries once and wires the click and change listeners. While the activity is
 * resumed, a shared-preference listener refreshes the summary of whichever key changes. The static
 * helpers getPassword, savePassword, saveToken and isLogEnabled work from any Context and share
 * cryptKey, which is read lazily on first use. Changing the password goes through dlgPassword with
 * request code 1, and its result is forwarded to Connection.runCommand.
 */
package com.meltanix.dmessage2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import util.AppHelper;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    static {
        // The library is loaded once at class initialisation, so it is in place before onCreate or
        // any static helper runs.
        System.loadLibrary("dMessage");
    }
    /**
     * Shared by every caller of the static password helpers; it is read from
     * AppHelper.readCryptKey only while AppHelper.isEmpty reports it empty.
     */
    public static String cryptKey;
    /**
     * Manufacturer and model are joined with no separator, e.g. "XY" and "Z1" give "XYZ1"; encode
     * and decode both receive this same string.
     */
    public static String deviceInfo = Build.MANUFACTURER + Build.MODEL;

    public Preference passwordPreference;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        if (this.getActionBar() != null) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Kept as a field so updateSummary and onPreferenceChange can recognise the password
        // preference by identity and mask its summary.
        passwordPreference = this.findPreference("password");
        passwordPreference.setOnPreferenceChangeListener(this);

        // Walks only one level of categories; preferences nested deeper than a category are not
        // summarised here.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = getPreferenceScreen().getPreference(i);
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory cat = (PreferenceCategory) preference;
                for (int k = 0; k < cat.getPreferenceCount(); k++) {
                    Preference p = cat.getPreference(k);
                    updateSummary(p);
                }
            } else {
                updateSummary(preference);
            }
        }

        this.findPreference("changePassword").setOnPreferenceClickListener(this);
        this.findPreference("speechTest").setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so summaries are refreshed only for
        // changes made while this screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else {
            // Both menu items overwrite the server text; setText persists it, which fires
            // onSharedPreferenceChanged and refreshes the summary.
            EditTextPreference serverPref = (EditTextPreference) findPreference("server");
            if (serverPref != null) {
                if (item.getItemId() == R.id.mnuSetMeltanixHttpServer) {
                    serverPref.setText(getString(R.string.https_chat_meltanix_com));
                }
                else if (item.getItemId() == R.id.mnuSetTestHttpServer) {
                    serverPref.setText(getString(R.string.http_test_server));
                }
            }
        }
        // Every item is reported as handled, including ids that match none of the branches.
        return true;
    }

    public void updateSummary(Preference p) {
        // The password summary shows one asterisk per character of the decoded password, e.g. a
        // 5-character password shows "*****"; a null decode gives an empty summary.
        if (p == passwordPreference) {
            String str = Settings.getPassword(this);
            if (str == null) {
                p.setSummary("");
            } else {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < str.length(); i++) {
                    b.append('*');
                }
                p.setSummary(b.toString());
            }
        } else {
            String summary;
            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) p;
                summary = editTextPref.getText();
            } else if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference) p;
                // Shows the display label of the selected entry, not its stored value.
                summary = listPref.getEntry().toString();
            } else {
                return; // do not call setSummary
            }
            p.setSummary(summary);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The changed key is looked up on this screen; updateSummary then handles the password,
        // text and list preferences and ignores every other type.
        Preference p = findPreference(key);
        updateSummary(p);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("changePassword")) {
            // The dialog opens only when connected; otherwise the click does nothing.
            if (Connection.state == Connection.CONNECTED) {
                startActivityForResult(new Intent(this, dlgPassword.class), 1);
            }
        } else if (preference.getKey().equals("speechTest")) {
            int resId;
            // With no Connection instance the toast reports disconnected, and with an instance but
            // no tts it reports speech disabled; otherwise the test phrase is queued and no toast
            // appears.
            if (Connection.instance == null) {
                resId = R.string.Disconnected;
            } else {
                TextToSpeech tts = Connection.instance.tts;
                if (tts != null) {
                    tts.speak(this.getString(R.string.speechTest), TextToSpeech.QUEUE_ADD, null, null);
                    return false;
                }
                resId = R.string.ttsDisabled;
            }
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
        }
        // Returning false lets the default click handling run as well.
        return false;
    }
    
    /**
     * Loads cryptKey if needed, reads the stored "pwd" value (empty string when absent) and
     * returns NDK.decode of it with deviceInfo and cryptKey.
     */
    public static String getPassword(Context context) {
        if (AppHelper.isEmpty(cryptKey)) {
            cryptKey = AppHelper.readCryptKey(context);
        }
        String str = PreferenceManager.getDefaultSharedPreferences(context).getString("pwd", "");
        return NDK.decode(deviceInfo, cryptKey, str);
    }    

    public static boolean isLogEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("log", false);
    }    
    
    public static void saveToken(Context context, String token) {
        // Any token that AppHelper.isEmpty flags is stored as an empty string under "token".
        if (AppHelper.isEmpty(token)) {
            token = "";
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", token).apply();
    }
    
    /**
     * The stored "pwd" value is the NDK.encode result, so it has to be read back through
     * getPassword, which decodes it with the same deviceInfo and cryptKey.
     */
    public static void savePassword(Context context, String pwd) {
        if (AppHelper.isEmpty(cryptKey)) {
            cryptKey = AppHelper.readCryptKey(context);
        }
        pwd = NDK.encode(deviceInfo, cryptKey, pwd);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pwd", pwd).apply();
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        // Request code 1 is the one onPreferenceClick uses for dlgPassword; the entered text is
        // sent as a command, e.g. "pwd abc".
        if ((requestCode == 1) && (resultCode == RESULT_OK) && (intent != null)){
            Connection.runCommand("pwd " + intent.getStringExtra("pwd"));
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Saves through savePassword and refreshes the masked summary; returning true lets the
        // preference accept newValue as well.
        if (preference == passwordPreference) {
            savePassword(this, (String)newValue);
            updateSummary(passwordPreference);
        }
        return true;
    }    
}
