/*
 * Builds a questionnaire screen at run time for one record ("rowid") and one query ("query"). The
 * native loadQValues prepares the answers, listQuestions returns a JSON array of questions, and
 * each question becomes a preference chosen by its type code and seeded from getQValue. Edits mark
 * the screen as changed. When the activity is destroyed with changes, every selectable answer is
 * written back with setQValue and persisted with saveQValues, whose message appears as a toast.
 * Text questions offer a history list on long press, and signature questions open a drawing
 * dialog.
 */
package com.meltanix.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.meltanix.dmessage2.R;

import java.util.ArrayList;
import java.util.List;

import app.dmessage.tasks.ChoiceClickListener;
import app.dmessage.tasks.SendChoiceListener;

import util.AppHelper;
import util.SignatureView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
                                        Preference.OnPreferenceClickListener, View.OnLongClickListener {
    public boolean changed = false;
    public int rowId, queryId;
    /**
     * One entry per question built in onCreate; queryId and historyId are filled only for text
     * types 1 and 3, where they pick the history list.
     */
    public static class Question {
        public int questionId, type, queryId, historyId; // historyId==questionId !!!
        public Preference preference;
    }
    /**
     * Only questions whose type produced a preference are added, so every entry here has a
     * non-null preference.
     */
    public List<Question> questions = new ArrayList<Question>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        setTitle("Query :: " + getIntent().getStringExtra("title"));

        if (this.getActionBar() != null) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        this.rowId = getIntent().getIntExtra("rowid", 0);
        this.queryId = getIntent().getIntExtra("query", 0);
        // Values for the row are loaded before getQValue is called for each question below.
        loadQValues(rowId);
        questions.clear();
        try {
            String jsonStr = listQuestions(queryId);
            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Question question = new Question();
                question.questionId = o.getInt("id");
                question.type = o.getInt("type");
                String str = getQValue(queryId, question.questionId);
                switch (question.type) {
                    case 0: { // check box
                        CheckBoxPreference p = new CheckBoxPreference(this);
                        // A checkbox is ticked only when the stored value is exactly "X";
                        // onDestroy writes "X" or "" back.
                        boolean b = str.equals("X");
                        p.setChecked(b);
                        question.preference = p;
                    }
                        break;
                    case 1: // short text with history
                    case 3: { // multi-line text with history
                        EditTextPreference p = new EditTextPreference(this);
                        p.setText(str);
                        if (question.type == 1) {
                            InputFilter[] FilterArray = new InputFilter[1];
                            // Short answers are limited to 5 characters, while multi-line answers
                            // get a 10-line box that starts at the top.
                            FilterArray[0] = new InputFilter.LengthFilter(5);
                            p.getEditText().setFilters(FilterArray);
                        } else {
                            p.getEditText().setLines(10);
                            p.getEditText().setGravity(Gravity.TOP);
                        }
                        question.preference = p;
                        // onLongClick finds the question by matching this edit box, so the
                        // listener must be set on it.
                        p.getEditText().setHint(R.string.longPress4History);
                        p.getEditText().setOnLongClickListener(this);
                        question.queryId = queryId;
                        question.historyId = question.questionId;
                    }
                    break;
                    case 2: { // list
                        ListPreference p = new ListPreference(this);
                        // Options come from a semicolon-separated string used as both labels and
                        // values, e.g. "yes;no" gives two entries.
                        String items[] = o.getString("items").split(";");
                        p.setEntryValues(items);
                        p.setEntries(items);
                        p.setValue(str);
                        question.preference = p;
                    }
                    break;
                    case 4: { // signature
                        SignaturePreference p = new SignaturePreference(this);
                        p.setOnPreferenceClickListener(this);
                        // The stored value is the signature itself; the summary shows only its
                        // length.
                        p.signature = str;
                        p.refreshSummary();
                        question.preference = p;
                    }
                    break;
                    case 99: { // plain text
                        ListPreference p = new ListPreference(this);
                        // Not selectable, so onDestroy skips it when saving.
                        p.setSelectable(false); // used as text holder
                        question.preference = p;
                    }
                    break;
                }
                // Unknown type codes produce no preference, and the question is skipped entirely.
                if (question.preference != null) {
                    question.preference.setTitle(o.getString("title"));
                    // Checkbox and plain-text rows show the title as summary, and signature rows
                    // keep the length summary from refreshSummary; every other row shows the
                    // stored answer.
                    if ((question.type == 99) || (question.type == 0)) {
                        question.preference.setSummary(o.getString("title"));
                    } else if (question.type != 4) {
                        question.preference.setSummary(str);
                    }
                    question.preference.setOnPreferenceChangeListener(this);
                    getPreferenceScreen().addPreference(question.preference);
                    questions.add(question);
                }
            }
        } catch (Exception e) {
            // A failure on any question stops building the rest; questions added before it stay on
            // screen.
            AppHelper.reportError(this, e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nothing is written unless onPreferenceChange has set changed.
        if (!changed) {
            return;
        }
        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            if (!q.preference.isSelectable()) {
                continue;
            }
            // Types without a case leave result null, and nothing is written for them.
            String result = null;
            switch (q.type) {
                case 0:
                    result = ((CheckBoxPreference)q.preference).isChecked() ? "X" : "";
                    break;
                case 3:
                    result = ((EditTextPreference)q.preference).getText();
                    break;
                case 4:
                    result = ((SignaturePreference)q.preference).signature;
                    break;
                case 2:
                    result = ((ListPreference)q.preference).getValue();
                    break;
                case 1:
                    result = ((EditTextPreference)q.preference).getText();
                    break;
                default:
            }
            if (result != null) {
                setQValue(queryId, q.questionId, result);
            }
        }
        // All rows are saved together after the setQValue calls, and the returned string is always
        // shown.
        String str = saveQValues(rowId);
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }    

    
    /**
     * Preference has no getResources, so the inner class resolves that call against the enclosing
     * activity.
     */
    public class SignaturePreference extends Preference {
        public String signature;
        
        public SignaturePreference(Context context) {
            super(context);
        }
        
        public void refreshSummary() {
            // The summary reads like "<label>: 120" for a 120-character signature string.
            setSummary(getResources().getString(R.string.signatureLen) + ": " + signature.length());
        }
        
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference accept newValue; text and list rows show it as
        // summary, and checkbox rows keep their title.
        changed = true;
        if (preference instanceof EditTextPreference) {
            preference.setSummary(newValue.toString());
        }
        if (preference instanceof ListPreference) {
            preference.setSummary(newValue.toString());
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference instanceof SignaturePreference) {
            SignaturePreference p = (SignaturePreference)preference;
            // OK hands the view and the preference to SendChoiceListener, and the neutral button
            // goes to ChoiceClickListener; returning true marks the click as handled.
            SignatureView sv = new SignatureView(this, null);
            sv.setSignature(p.signature);
            new AlertDialog.Builder(this).setTitle(R.string.signature)
                                         .setView(sv)
                                         .setPositiveButton(android.R.string.ok,
                                         new SendChoiceListener(this, sv, p))
                                         .setNeutralButton(R.string.delete,
                                         new ChoiceClickListener(this, p))
                                         .setNegativeButton(android.R.string.cancel, 
                                         null)
                                         .show();
            return true;
        }
        return false;  
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        // Every item reports handled; only home has an action.
        return true;
    }    
    
    // historyId==questionId
    public static native String getQueryHistory(int queryId, int questionId);
    
    public static native String getQValue(int queryId, int questionId);
    
    public static native void setQValue(int queryId, int questionId, String value);

    public static native void loadQValues(int rowId);

    public static native String saveQValues(int rowId);

    public static native String listQuestions(int queryId);

    @Override
    public boolean onLongClick(View v) {
        // Matches the long-pressed view by identity against the edit boxes of types 1 and 3; any
        // other view returns false, so normal long-click handling continues.
        Question foundIt = null;
        for (int i = 0; i < questions.size(); i++) {
            Question q = questions.get(i);
            if (((q.type == 1) || (q.type == 3)) && 
                (((EditTextPreference)q.preference).getEditText() == v)) {
                foundIt = q;
                break;
            }
        }
        if (foundIt == null) {
            return false;
        }
        try {
            // The history comes back as a JSON array of strings and is shown as a pick list, whose
            // choice ChoiceClickListener handles together with the edit box.
            String jsonStr = getQueryHistory(foundIt.queryId, foundIt.historyId);
            JSONArray arr = new JSONArray(jsonStr);
            String [] items = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                items[i] = arr.getString(i);
            }
            new AlertDialog.Builder(this)
                               .setTitle(R.string.history)
                               .setItems(items, new ChoiceClickListener(v, items))
                               .setNeutralButton(android.R.string.cancel, null)
                               .show();
        } catch (Exception e) {
            // Errors are reported, but the long press still counts as handled.
            AppHelper.reportError(this, e);
        }
        return true;
    }
}
