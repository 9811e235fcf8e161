package com.meltanix.dmessage2;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import util.AppHelper;

import storage.FileStorage;

import app.dmessage.tasks.ChatIntentTask;
import app.dmessage.tasks.ChoiceClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends ListActivity implements View.OnClickListener, TextWatcher, View.OnKeyListener, PopupMenu.OnMenuItemClickListener {
    public String userName;
    public int onlineLevel;
    public ArrayList<Message> messages = new ArrayList<>();
    public String language = null;
    public EditText messageInput;
    public ImageButton sendButton;
    public ImageButton speechButton;

    public long lastTypingTime = 0; // type time-stamp to prevent group typing events.
    public int imageSize = 0;

    // Loads the speech recognition language for the sender from the ".speech" settings file
    static private String loadLanguageSettings(String sender) {
        File file = new File(FileStorage.rootPath + ".speech");
        StringBuilder content = new StringBuilder();
        if (file.exists()) {
            try {
                FileReader reader = new FileReader(file);
                try {
                    char[] buffer = new char[1024];
                    int read;
                    while ((read = reader.read(buffer)) != -1)
                        content.append(buffer, 0, read);
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // An unreadable file is treated as containing no settings
            }
        }
        String[] allSettings = content.toString().replace("\r\n", "\n").split("\n");
        for (String oneSetting : allSettings) {
            String[] lu = oneSetting.split(":");
            if (lu.length >= 2 && lu[0].equals(sender))
                return lu[1];
        }
        return "";
    }

    // Checks whether the path resolves to a location within the folder
    static private boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Connection.log.add("chat.resume " + userName);
        language = loadLanguageSettings(userName);
        updateActionBar();

        Connection.chat = this;
        if (Connection.state == Connection.RECONNECTING && Connection.instance != null)
            Connection.instance.syncReconnect();
        if (Connection.state == Connection.CONNECTED) {
            if (Connection.syncThread == null || !Connection.syncThread.isAlive())
                Connection.instance.syncReconnect();
            requestHistory();
        }
    }

    // Event happened when user change text in edit box. If time elapsed from last typing event then send command.
    @Override
    public void afterTextChanged(Editable s) {
        if (System.currentTimeMillis() - lastTypingTime < 20000L)
            return;
        lastTypingTime = System.currentTimeMillis();
        Connection.runCommand("typing " + userName);
    }

    // Adds a message from its JSON form, escaping the body for display as html
    public void addMessage(JSONObject object) throws JSONException {
        String body = object.getString("body").replace("<", "&lt;").replace(">", "&gt;").replace("\\u0027", "'")
                .replace("\\u000a", "<br/>").replace("\r", "").replace("\n", "<br/>");
        messages.add(new Message(object.getInt("id"), object.getLong("dt"), object.getString("from"), body));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Requests the list of the messages after the last known message.
    public void requestHistory() {
        String lastId = messages.isEmpty() ? "" : " _" + messages.get(messages.size() - 1).messageId;
        Connection.runCommand("history " + userName + lastId);
        Connection.runCommand("userList");
        Connection.runCommand("hasMsg");
    }

    // Update button icon and title on the action bar
    public void updateActionBar() {
        // Show online icons
        int image;
        switch (onlineLevel) {
            default:
                image = R.drawable.online;
                break;
            case 0:
                image = R.drawable.offline;
                break;
            case 2:
                image = R.drawable.online2;
                break;
            case 3:
                image = R.drawable.online3;
                break;
            case 4:
                image = R.drawable.online4;
                break;
            case 5:
                image = R.drawable.online5;
                break;
            case 6:
                image = R.drawable.online6;
                break;
            case 7:
                image = R.drawable.online7;
                break;
            case 8:
                image = R.drawable.online8;
                break;
            case 9:
                image = R.drawable.online9;
                break;
        }
        if (getActionBar() != null) {
            getActionBar().setIcon(getResources().getDrawable(image));
            getActionBar().setTitle(onlineLevel > 9 ? "" + onlineLevel + " " + userName : userName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: // Result from speech recognition
                if (resultCode != RESULT_OK)
                    break;
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results.size() > 0) {
                    int start = messageInput.getSelectionStart();
                    int end = messageInput.getSelectionEnd();
                    Editable content = messageInput.getText();
                    boolean addWordBefore = start > 0 && content.charAt(start - 1) != ' ' && content.charAt(start - 1) != '\n';
                    boolean addWordAfter = !((start == end && end != 0) || end >= content.length() || content.charAt(end) == ' ' || content.charAt(end) == '\n');
                    messageInput.setText(content.replace(start, end, (addWordBefore ? " " : "") + results.get(0) + (addWordAfter ? " " : "")));
                    messageInput.setSelection(content.length());
                }
        }
        switch (requestCode) {
            case 1:
                break;
            case 2: // Result from file picker
                messageInput.postDelayed(new ChatIntentTask(this, resultCode, data), 1000);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == sendButton) {
            String message = messageInput.getText().toString();
            if (message.isEmpty())
                return;
            messageInput.setEnabled(false);
            sendButton.setEnabled(false);
            Connection.sendMessage(userName, message);
            messageInput.setText("");
            lastTypingTime = System.currentTimeMillis(); // prevent to send notify event.
            messageInput.setEnabled(true);
            sendButton.setEnabled(true);
            messageInput.requestFocus();
        } else if (view == speechButton) {
            // Prepare data for speech recognition intent
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.SpeakMessage));
            if (!AppHelper.isEmpty(language))
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            startActivityForResult(intent, 1);
        } else if (view instanceof ImageView) {
            // Show image
            String imagePath = (String) view.getTag();
            if (imagePath != null && !imagePath.isEmpty())
                startActivity(AppHelper.createIntent(this, Intent.ACTION_VIEW, imagePath, "image/*"));
        }
    }

    // When user press "send" (enter) button on hardware or software keyboard
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && !keyEvent.isShiftPressed()) {
            onClick(sendButton);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            // Enable info menu if user online;
            menu.findItem(R.id.mnuInfo).setEnabled(Connection.state == Connection.CONNECTED && onlineLevel > 0);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // When new message come
        String newUserName = intent.getStringExtra("user");
        if (!userName.equals(newUserName)) {
            userName = newUserName;
            onlineLevel = 1;
            messages.clear();
        }
    }

    @Override
    public void onPause() {
        Connection.chat = null;
        Connection.log.add("chat.pause " + userName);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) { // Need for top left button
            onBackPressed();
            return true;
        }
        if (Connection.state == Connection.CONNECTED) {
            String message = null;
            if (item.getItemId() == R.id.mnuHist0)
                message = " 0";
            else if (item.getItemId() == R.id.mnuHist1)
                message = " 1";
            else if (item.getItemId() == R.id.mnuHist7)
                message = " 7";
            else if (item.getItemId() == R.id.mnuHist14)
                message = " 14";
            else if (item.getItemId() == R.id.mnuHist1m)
                message = " 1m";
            else if (item.getItemId() == R.id.mnuHist2m)
                message = " 2m";
            else if (item.getItemId() == R.id.mnuHist3m)
                message = " 3m";
            else if (item.getItemId() == R.id.mnuHist6m)
                message = " 6m";
            else if (item.getItemId() == R.id.mnuHist1y)
                message = " 1y";
            else if (item.getItemId() == R.id.mnuHistAll)
                message = " A";
            else if (item.getItemId() == R.id.mnuInfo) {
                Connection.runCommand("info " + userName);
            } else if (item.getItemId() == R.id.mnuPhoto) {
                FileStorage.pickPhoto(this, userName, 2);
            } else if (item.getItemId() == R.id.mnuSearchHist) {
                // Prompt for the search text.
                final EditText input = new EditText(this);
                input.setSingleLine();
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.FullSearchHistory))
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new ChoiceClickListener(this, input))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
            if (message != null)
                Connection.runCommand("history " + userName + message);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat);

        messageInput = (EditText) findViewById(R.id.edMsg);
        messageInput.addTextChangedListener(this);
        messageInput.setOnKeyListener(this);

        sendButton = (ImageButton) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(this);

        speechButton = (ImageButton) findViewById(R.id.btnSpeech);
        // Check device has speech recognition
        if (getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0)
            speechButton.setOnClickListener(this);
        else
            speechButton.setVisibility(View.GONE);

        setListAdapter(new ChatAdapter());
        if (getActionBar() != null) {
            //noinspection ConstantConditions
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        userName = getIntent().getStringExtra("user");
        onlineLevel = getIntent().getIntExtra("online", 0);
        Connection.log.add("chat.create " + userName);
    }

    @Override
    public void onDestroy() {
        Connection.log.add("chat.destroy " + userName);
        super.onDestroy();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // Converts unix-time timestamp to readable time string
    public String formatTime(long timestamp) {
        timestamp *= 1000;
        return ((DateUtils.isToday(timestamp)) ?
                DateFormat.format("HH:mm", timestamp) : DateFormat.format("dd.MM.yyyy HH:mm", timestamp)).toString();
    }

    public class Message { // One message data
        public int messageId;
        public long timestamp;
        public String sender;
        public String body;
        public Bitmap image;
        public String imagePath;

        public Message(int messageId, long timestamp, String sender, String body) {
            this.messageId = messageId;
            this.timestamp = timestamp;
            this.sender = sender;
            this.body = body;
            this.image = null;
            this.imagePath = null;

            if (body.startsWith("file://")) {
                // Load image file is exists
                String path = FileStorage.rootPath + userName + "/" + this.body.substring(7);
                if (isInsideFolder(FileStorage.rootPath + userName, path))
                    imagePath = path;
                if (imagePath != null && new File(imagePath).exists()) {
                    if (imageSize == 0) {
                        Point p = new Point();
                        getWindowManager().getDefaultDisplay().getSize(p);
                        imageSize = Math.min(p.x, p.y) / 2;
                    }
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);
                        options.inJustDecodeBounds = false;
                        int w = options.outWidth;
                        int h = options.outHeight;
                        int scale = 1;
                        while (w / scale > imageSize && h / scale > imageSize)
                            scale *= 2;
                        options.inSampleSize = scale;
                        image = BitmapFactory.decodeFile(imagePath, options);
                    } catch (Throwable e) {
                        image = null;
                        Toast.makeText(Chat.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    // Adapter class
    public class ChatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return messages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null)
                view = getLayoutInflater().inflate(R.layout.chat_item, viewGroup, false);
            TextView textView = (TextView) view.findViewById(R.id.tvText);
            ImageView img = (ImageView) view.findViewById(R.id.img);
            Message message = messages.get(i);
            if ((Chat.this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                // Night mode
                textView.setTextColor(Chat.this.getResources().getColor(userName.equals(message.sender) ? R.color.colorLog : R.color.colorText));
            } else {
                // Day mode
                view.setBackgroundColor(Chat.this.getResources().getColor(userName.equals(message.sender) ? R.color.colorChat : R.color.colorBG));
            }
            if (message.body.startsWith("file://")) {
                // Display as image
                textView.setText(Html.fromHtml("<b>" + formatTime(message.timestamp) + " " + message.sender + ":</b> " + message.body));
            } else {
                textView.setText(Html.fromHtml("<b>" + formatTime(message.timestamp) + " " + message.sender + ":</b> "));
                // Set text with custom URLs and linkify.
                Spanned messageText = Html.fromHtml(message.body);
                URLSpan[] urls = messageText.getSpans(0, messageText.length(), URLSpan.class);
                SpannableString linkText = new SpannableString(messageText);
                Linkify.addLinks(linkText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                Linkify.addLinks(linkText, Pattern.compile("[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[-\\s\\./0-9]*"), "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                for (URLSpan url : urls) {
                    int end = messageText.getSpanEnd(url);
                    int start = messageText.getSpanStart(url);
                    linkText.setSpan(url, start, end, 0);
                }
                textView.append(linkText);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            img.setImageBitmap(message.image);
            img.setVisibility(message.image == null ? View.GONE : View.VISIBLE);
            img.setTag(message.imagePath);
            img.setOnClickListener(Chat.this);
            return view;
        }
    }
}
