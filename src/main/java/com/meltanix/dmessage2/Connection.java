/*
 * Runs a background service that keeps one long-poll connection to a server alive, shows its
 * connection state as a foreground notification, and runs note and file synchronisation on
 * request. Broadcast receivers for an alarm, connectivity changes and screen-on events feed into
 * syncReconnect, which starts a new round by posting a ConnectionTask to the shared handler. A
 * ConnectionThread checks for an update, logs in, then repeatedly polls "ack" and posts each
 * returned command to the handler. When polling ends it logs out and posts the next step itself.
 * Static fields hold the state, the thread, the handler and the log, and are shared by the
 * service, its receivers and worker threads.
 */
package com.meltanix.dmessage2;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import app.dmessage.tasks.ConnectionTask;
import app.dmessage.tasks.DebugLog;
import app.dmessage.tasks.NotificationHelper;
import app.dmessage.tasks.ScreenFlagTask;
import app.dmessage.tasks.ServerMessageTask;
import app.dmessage.tasks.SyncClient;
import app.dmessage.tasks.SyncTask;
import app.dmessage.tasks.TokenRefreshListener;

import text.StringUtils;
import storage.FileStorage;
import util.AppHelper;
import data.TimeInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service whose static fields are read and written from the main thread, the connection thread,
 * ping tasks and sync threads alike, so most cross-thread coordination goes through them and
 * through posts to the shared handler.
 */
@SuppressLint("SdCardPath")
public class Connection extends Service implements TextToSpeech.OnInitListener {
    static {
        // Loads the native library dMessage when the class is initialised, before onCreate or any
        // sync step runs.
        System.loadLibrary("dMessage");
    }

    /**
     * The five values that state takes. setState maps each one to its own foreground notification,
     * or to dropping foreground status for DISCONNECTED.
     */
    public static final int CONNECTING = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTING = 2;
    public static final int DISCONNECTED = 3;
    public static final int RECONNECTING = 4;

    /**
     * True from onCreate until onDestroy. The connection thread also clears it when it stops the
     * service after an update notice or a login error. The thread reads it after logout to choose
     * between exiting and reconnecting.
     */
    public static boolean running;
    /**
     * Written by setState from both the main thread and the connection thread. Read by the
     * receivers, isConnected and PingTask to decide whether to reconnect.
     */
    public static int state;
    /**
     * The current connection thread. startConnection assigns only a new ConnectionThread, and only
     * when the previous one has finished, so at most one is alive at a time.
     */
    static public SyncThread syncThread;
    /**
     * Set by syncReconnect when a thread is still alive. The thread reads and clears it after
     * logout to choose which ConnectionTask to post next.
     */
    public static boolean connectionChanged;
    public static DebugLog log;

    /**
     * One client shared by startConnection, PingTask and the connection thread; each of them may
     * call init on it again.
     */
    public SyncClient client = new SyncClient();
    /**
     * Set true by startSync. While it is true, isConnected reports false, so manualSync will not
     * start a second sync over a running one.
     */
    public static boolean syncing;
    public AlarmManager alarmManager;
    public PendingIntent alarmIntent;
    /**
     * When both messages and chat are null, the poll loop starts its three-minute countdown.
     * setState also posts an update to messages whenever it is set.
     */
    static public DMessage messages;
    static public Chat chat;
    /**
     * Set in onCreate and cleared by shutdown. buildNotificationText returns "" while it is null,
     * and setState uses it for notifications.
     */
    public static Connection instance;
    /**
     * Created in the static initializer, so it is bound to the Looper of whichever thread first
     * loads this class. Every post from a background thread runs there, in the order posted.
     */
    static public Handler handler;
    static public String pendingCommand;
    public TextToSpeech tts = null;
    /**
     * All three receivers are registered in onCreate and unregistered in onDestroy.
     */
    public final MessageReceiver messageReceiver = new MessageReceiver();
    public final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    public final ScreenReceiver screenReceiver = new ScreenReceiver();

    //==================================================
    static {
        // Runs once per process when the class loads. Because static fields outlive a single
        // service instance, onCreate repeats some of these resets for each new instance.
        instance = null;
        messages = null;
        chat = null;
        log = new DebugLog();
        handler = new Handler();
        pendingCommand = null;
        syncing = false;
        // DISCONNECTED, so the first setState(CONNECTING) registers as a change.
        state = DISCONNECTED;
        running = false;
    }

    //==================================================
    static public String buildNotificationText(boolean newFrom, String body, int msgCount) {
        // Every string comes from the service's resources, so without a live instance the result
        // is an empty string.
        if (instance == null) return "";
        String notificationText = "";

        // When newFrom is false the text continues an earlier part, so it opens with the localized
        // "and" between spaces. For example, newFrom=false, msgCount=3 and body "Bob" in a
        // non-Russian locale give " <and> 3 <newMessagesFrom> Bob".
        if (!newFrom)
            notificationText += ' ' + instance.getString(R.string.and) + ' ';
        if (msgCount > 1)
            notificationText += msgCount + " " + instance.getString(R.string.newMessagesFrom);
        else
            notificationText += instance.getString(R.string.newMessageFrom);
        notificationText += ' ';
        // The lang resource chooses the branch, so the letter spelling depends on the app's
        // locale, not on the text of the body.
        if (instance.getString(R.string.lang).equals("ru")) {
            // Latin letters are spelled out the way they are read in Russian
            String ru = body.toLowerCase();
            StringBuilder newBody = new StringBuilder();
            for (int i = 0; i < ru.length(); i++) {
                char c = ru.charAt(i);
                switch (c) {
                    case 'a':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("эй");
                        break;
                    case 'b':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("би");
                        break;
                    case 'c':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("си");
                        break;
                    case 'd':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("ди");
                        break;
                    case 'e':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("и");
                        break;
                    case 'f':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("эф");
                        break;
                    case 'g':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("джи");
                        break;
                    case 'h':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("эйч");
                        break;
                    case 'i':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("ай");
                        break;
                    case 'j':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("джей");
                        break;
                    case 'k':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("кей");
                        break;
                    case 'l':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("эл");
                        break;
                    case 'm':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("эм");
                        break;
                    case 'n':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("эн");
                        break;
                    case 'o':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("оу");
                        break;
                    case 'p':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("пи");
                        break;
                    case 'q':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("кью");
                        break;
                    case 'r':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("а");
                        break;
                    case 's':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("эс");
                        break;
                    case 't':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("ти");
                        break;
                    case 'u':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("ю");
                        break;
                    case 'v':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("ви");
                        break;
                    case 'w':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("дабл-ю");
                        break;
                    case 'x':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("экс");
                        break;
                    case 'y':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("уай");
                        break;
                    case 'z':
                        c = ' ';
                        newBody.append(c);
                        newBody.append("зед");
                        break;
                    // Digits, Cyrillic letters, punctuation and spaces are copied as they are.
                    default:
                        newBody.append(c);
                        break;
                }
            }
            notificationText += newBody.toString();
        } else {
            // Every other locale gets the body unchanged.
            notificationText += body;
        }
        return notificationText;
    }

    //==================================================
    @Override
    public IBinder onBind(Intent arg0) { return null; }

    //==================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    //==================================================
    @Override
    public void onCreate() {
        // Order matters here: instance must be set before setState, which reads it to show the
        // notification. The receivers are registered last, so any event they deliver finds the
        // alarm and the state already initialised.
        log.add("onCreate...");
        // Set before anything can start the connection thread, which reads it to decide whether to
        // reconnect.
        running = true;
        pendingCommand = null;
        connectionChanged = false;

        // Hands SyncNDK the package path of com.meltanix.dnote and the storage path before any
        // sync step can call into it.
        SyncNDK.setPaths(AppHelper.getPackagePath(this, "com.meltanix.dnote"), AppHelper.getStoragePath(this));

        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // setAlarm, resetAlarm and onDestroy all use this one PendingIntent object, so they all
        // set and cancel the same alarm. Its broadcast action is one of those MessageReceiver
        // listens for.
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.meltanix.dmessage2.sendalarm"), PendingIntent.FLAG_UPDATE_CURRENT);
        // storageFile resolves every synced file name against this root.
        FileStorage.rootPath = AppHelper.getStoragePath(this);
        instance = this;
        // Only the state and its notification change here; onCreate itself starts no connection
        // thread.
        setState(CONNECTING);
        // Passes this service as the listener. onInit drops tts if the engine fails to start, and
        // onDestroy then skips shutting it down.
        tts = new TextToSpeech(this, this);

        // Three actions share one receiver: the alarm, a manual sync request and the
        // cancel-message action.
        IntentFilter i = new IntentFilter();
        i.addAction("com.meltanix.dmessage2.sendalarm");
        i.addAction("com.meltanix.dmessage2.sync");
        i.addAction("com.meltanix.dmessage2.cancelMessage");
        registerReceiver(messageReceiver, i);

        IntentFilter i2 = new IntentFilter();
        i2.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, i2);

        IntentFilter i3 = new IntentFilter();
        i3.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, i3);

        log.add("onCreate.");

        // Requests a messaging token only when the stored "token" preference is empty.
        // TokenRefreshListener receives the result.
        if (AppHelper.isEmpty(PreferenceManager.getDefaultSharedPreferences(this).getString("token", ""))) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenRefreshListener(this));
        }
    }

    //==================================================
    @Override public void onDestroy() {
        // Teardown order: cancel the alarm, log out and stop the connection thread, let speech
        // finish, unregister the receivers, then run shutdown. shutdown comes last because it
        // clears instance, which setState still needs above.
        log.add("onDestroy...");
        running = false;
        log.add("cancelAlarm");
        // The alarm is cancelled first, so it can no longer fire into MessageReceiver while
        // teardown is running.
        alarmManager.cancel(alarmIntent);

        // When the state is already DISCONNECTED there is no session, so no logout is sent and
        // there is no thread to stop.
        if (state != DISCONNECTED) {
            setState(DISCONNECTING);
            runCommand("logout");

            if ((syncThread != null) && syncThread.isAlive()) {
                // The interrupt makes the poll loop's isInterrupted check end the loop once its
                // current request returns.
                if (!syncThread.isInterrupted()) syncThread.interrupt();
                try {
                    // join waits up to 1 s for the connection thread to return, as the logout
                    // above answers its "ack" request; a request still in progress then is cut
                    // off, so a server that doesn't answer can't hold up the main thread for the
                    // 60 s of a long poll.
                    syncThread.join(1000);
                    // In this class syncThread is only ever assigned a ConnectionThread, so the
                    // cast holds for any live thread.
                    HttpURLConnection request = ((ConnectionThread) syncThread).activeRequest;
                    if (request != null) request.disconnect();
                    // After the one-second wait and the disconnect, this join waits with no time
                    // limit for run to return.
                    syncThread.join();
                } catch (InterruptedException e) { // lost interrupted
                }
            }
        }

        // Blocks the calling thread, polling every 10 ms, until any speech in progress has
        // finished, so stop does not cut an announcement off.
        if (tts != null) {
            while (tts.isSpeaking()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        unregisterReceiver(messageReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(screenReceiver);

        // Switches to DISCONNECTED, which drops foreground status, resets the message view and
        // clears instance.
        shutdown();
        log.add("onDestroy.");
    }

    //==================================================
    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves tts null, so every later use of it is skipped.
        if (status != TextToSpeech.SUCCESS) {
            tts = null;
        }
    }

    //==================================================
    public class MessageReceiver extends BroadcastReceiver {
        /**
         * Dispatches by action: a sync request goes to manualSync, cancelMessage sends the
         * "gotAllMsgs" command, and any other action, in practice the alarm, posts ConnectionTask
         * 7 to the handler.
         */
        @Override public void onReceive(Context context, Intent intent) {
            log.add("'receive' " + intent.getAction());
            if ("com.meltanix.dmessage2.sync".equals(intent.getAction()))
                Connection.manualSync(context);
            else if ("com.meltanix.dmessage2.cancelMessage".equals(intent.getAction()))
                runCommand("gotAllMsgs");
            else
                Connection.handler.post(new ConnectionTask(Connection.this, 7));
        }
    }

    //==================================================
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Builds one log line from the network info, such as type, subtype, detailed state and
            // extra info, leaving out the parts that are empty.
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            StringBuilder s = new StringBuilder();
            if (info != null) {
                s.append(info.getTypeName());
                if (!AppHelper.isEmpty(info.getSubtypeName())) s.append(' ').append(info.getSubtypeName());
                s.append(' ').append(info.getDetailedState());
                if (!AppHelper.isEmpty(info.getExtraInfo())) s.append(' ').append(info.getExtraInfo());
            }
            log.add("'connectivity' " + s.toString());
            // Only a connected network triggers a reconnect; a null info is just logged.
            // CONNECTING is kept as is, and not logged out, because a first connect is already under way.
            if (info != null && info.isConnected()) {
                if (state != CONNECTING) {
                    setState(RECONNECTING);
                    runCommand("logout");
                }
                // Called even in the CONNECTING case. syncReconnect then either flags the change
                // for a live thread or posts a new connect.
                syncReconnect();
            }
        }
    }

    //==================================================
    public class ScreenReceiver extends BroadcastReceiver {
        /**
         * A screen-on event is ignored while CONNECTED. In any other state, including CONNECTING,
         * it switches to RECONNECTING and asks for a reconnect.
         */
        @Override public void onReceive(Context context, Intent intent) {
            log.add("'screenOn'");
            if (state == CONNECTED) return;
            setState(RECONNECTING);
            syncReconnect();
        }
    }

    //==================================================
    public void resetAlarm() {
        // Cancels any pending alarm, then sets the next one 15 minutes (900000 ms) ahead on the
        // elapsed-time clock. The alarm wakes the device and may fire during idle. PingTask calls
        // this at every run, so the alarm keeps being pushed forward.
        log.add("resetAlarm");
        alarmManager.cancel(alarmIntent);
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60 * 1000, alarmIntent);
    }

    //==================================================
    public void setAlarm() {
        // Same 15-minute wake-up alarm as resetAlarm, but set without cancelling first.
        log.add("setAlarm");
        alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60 * 1000, alarmIntent);
    }

    //==================================================
    public boolean isSpeechDisabled() {
        // Speech counts as disabled when the "speech" preference is missing or holds an empty
        // string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("speech", "").isEmpty();
    }

    //==================================================
    public boolean isOffline() {
        // Offline means there is no active network, or the active network is not connected. The
        // result is logged as 0 or 1.
        ConnectivityManager c_manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = c_manager.getActiveNetworkInfo();
        boolean offline = (networkInfo == null) || !networkInfo.isConnected();
        log.add("connection=" + (offline?"0":"1"));
        return offline;
    }

    //==================================================
    public synchronized void startConnection() {
        // Synchronized on the service, together with syncReconnect, so the alive check and the
        // creation of a new thread cannot interleave between callers.
        log.add("startConnection");
        if ((syncThread != null) && syncThread.isAlive()) {
            log.add("thread is alive");
            return;
        }
        // Initialises the shared client before the thread starts; run calls init again once it has
        // passed its own offline check.
        client.init(this, log);
        syncThread = new ConnectionThread();
        syncThread.start();
    }

    //==================================================
    public synchronized void syncReconnect() {
        // With a live thread it only sets connectionChanged, yet still posts ConnectionTask 0.
        // With no live thread, it posts only when the device is online, and returns without
        // posting otherwise.
        log.add("syncReconnect");
        if ((syncThread != null) && syncThread.isAlive()) {
            log.add("connection changed");
            connectionChanged = true;
        } else if (isOffline()) return;
        handler.post(new ConnectionTask(this, 0));
    }

    //==================================================
    static public boolean isConnected() {
        // True only when all four hold: the state is CONNECTED, a thread exists, that thread is
        // alive, and no sync is running.
        return (state == CONNECTED) && (syncThread != null) && syncThread.isAlive() && !syncing;
    }

    //==================================================
    static public void runCommand(String message) {
        // Splits at the first space only. For example, "msg bob hi there" gives command "msg" and
        // args "bob hi there", and "logout" gives args "". Every call starts its own thread, so
        // two commands sent close together may reach the server in either order.
        String command = message;
        String args = "";
        int pos = message.indexOf(' ');
        if (pos >= 0) {
            command = message.substring(0, pos);
            args = message.substring(pos + 1);
        }
        (new Thread(new ServerMessageTask(command, args))).start();
    }

    //==================================================
    static public void sendMessage(String to, String body) {
        // Only the body is trimmed. For example, sendMessage("ann", " hi ") sends "msg ann hi",
        // which runCommand splits into command "msg" and args "ann hi".
        runCommand("msg " + to + ' ' + body.trim());
    }

    //==================================================
    static public boolean manualSync(Context context) {
        // Returns false and does nothing unless isConnected holds, so a caller can tell whether a
        // sync actually started.
        if (isConnected()) {
            log.add("manual sync");
            syncThread.startSync(context, false);
            return true;
        }
        return false;
    }

    //==================================================
    public void setState(int newState) {
        // Repeating the current state returns at once, with no new notification and no post to
        // messages, so several receivers asking for RECONNECTING produce one change.
        if (state == newState) return;

        state = newState;

        // Every state except DISCONNECTED shows its own foreground notification.
        // stopForeground(true) ends foreground status and also removes that notification.
        switch (newState) {
            case CONNECTED:
                log.add("setState(connected)");
                NotificationHelper.showForegroundNotification(instance, R.drawable.meltanix_green, R.string.Connected);
                break;

            case DISCONNECTED:
                log.add("setState(disconnected)");
                instance.stopForeground(true);
                break;

            case CONNECTING:
                log.add("setState(connecting)");
                NotificationHelper.showForegroundNotification(instance, R.drawable.meltanix_grey, R.string.Connecting);
                break;

            case DISCONNECTING:
                log.add("setState(disconnecting)");
                NotificationHelper.showForegroundNotification(instance, R.drawable.meltanix_grey, R.string.Disconnecting);
                break;

            case RECONNECTING:
                log.add("setState(reconnecting)");
                NotificationHelper.showForegroundNotification(instance, R.drawable.meltanix_grey, R.string.Reconnecting);
                break;
        }

        // Posting the ConnectionTask lets messages update on the handler's thread even when
        // setState is called from the connection thread.
        if (Connection.messages != null) handler.post(new ConnectionTask(messages));
    }

    //==================================================
    public void shutdown() {
        // Only the first call does anything. Once the state is DISCONNECTED, later calls return at
        // once.
        if (state == DISCONNECTED) return;
        setState(DISCONNECTED);

        if (Connection.messages != null) {
            // When messages is open, its online counts are reset and the screen-on flag is
            // cleared.
            messages.resetOnlineCounts();
            ScreenFlagTask.clearScreenOn.run();
        }

        NotificationHelper.cancelSyncNotification(this);
        // From here on, static helpers that need instance return early.
        instance = null;
    }

    //==================================================
    public class PingTask extends AsyncTask<Void, Void, Void> {
        @Override public Void doInBackground(Void... params) {
            // The alarm is pushed forward first. A live thread counts as failed only when the
            // state is not CONNECTED, and no ping is sent. With no live thread the client is
            // initialised if it is not logged in, and then the check fails when offline or when
            // the ping does not return exactly "ok". A client that is still logged out after init
            // never pings, so ok stays false and the check fails.
            resetAlarm();
            boolean failed = false;

            if ((syncThread != null) && syncThread.isAlive()) {
                if (state != CONNECTED)
                    failed = true;
            } else {
                if (!client.loggedIn)
                    client.init(Connection.this, log);

                if (isOffline())
                    failed = true;
                else {
                    boolean ok = false;
                    if (client.loggedIn) {
                        client.log.add("s:ping");
                        try {
                            Date date = new Date();
                            // A single ping with a 15 000 ms timeout. An IOException is logged and
                            // leaves ok false.
                            ok = SyncClient.postBytes(client.buildUrl("ping", true), null, 15000).equals("ok");
                            double d = (new Date().getTime() - date.getTime()) / 1000.0;
                            client.log.add("ping" + String.format(Locale.getDefault(), " [%.1fs]", d));
                        } catch (IOException e) {
                            client.log.add("ping - " + e.getMessage());
                        }
                    }
                    failed = !ok;
                }
            }

            // On failure it reconnects, then sleeps one second on this background thread before
            // finishing.
            if (failed) {
                setState(RECONNECTING);
                syncReconnect();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }
    }

    //==================================================
    public class ConnectionThread extends SyncThread {
        /**
         * A reference to the enclosing service for code holding this thread.
         */
        public final Connection outer = Connection.this;
        // The request this thread has in progress, which onDestroy may cut off.
        public volatile HttpURLConnection activeRequest;

        @Override public void run() {
            // Flow of run: return early when offline; check for an update; log in; long-poll "ack"
            // until logged out, interrupted, timed out or given an empty or bad reply; then log
            // out and post the next step.
            log.add("http-thread.run");
            // Offline: state goes to RECONNECTING and the alarm is reset, and the thread ends. A
            // later alarm, connectivity or screen event starts the next attempt.
            if (isOffline()) {
                log.add("no connection");
                setState(RECONNECTING);
                resetAlarm();
                return;
            }

            client.init(Connection.this, log);
            log.add("checking updates " + client.server);

            JSONObject request = new JSONObject();
            try {
                request.put("version", "14").put("clientType", "and");
            } catch (JSONException e) {
            }
            // Any non-empty reply is treated as an update notice. The service then stops and shows
            // the update notification instead of logging in.
            String s = client.sendRequest("updateCheck", request.toString(), false);
            if (!s.isEmpty()) {
                log.add("update version");

                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(R.drawable.message);

                // running is cleared before stopSelf, so paths that check it do not start a new
                // connection.
                running = false;
                postReconnecting();
                stopSelf();
                Notification notification = NotificationHelper.buildNotification(Connection.this, R.drawable.update,
                        getString(R.string.update), getString(R.string.updatePlayStore), null);
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(R.drawable.update, notification);
            } else {
                // Still not logged in after init: wait 10 s on this thread, then retry only if the
                // service is still running. The retry is called from inside this live thread, so
                // syncReconnect takes its alive branch: it sets connectionChanged and posts
                // ConnectionTask 0.
                if (!client.loggedIn) {
                    setState(RECONNECTING);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                    }
                    if (running) syncReconnect();
                } else {
                    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    // Removes any earlier login-error notification before trying again.
                    nm.cancel(R.drawable.error);

                    // An empty string means login succeeded, or its request failed and cleared
                    // loggedIn. Any other text is the error shown in the notification, after which
                    // the service stops.
                    s = client.login(false);
                    if (!s.isEmpty()) {
                        log.add("login error");
                        Intent intent = new Intent(Connection.this, DMessage.class);
                        Notification notification = NotificationHelper.buildNotification(Connection.this,
                                R.drawable.error, getString(R.string.error), s, intent);
                        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(R.drawable.error, notification);
                        running = false;
                        postReconnecting();
                        stopSelf();
                    } else {
                        // Not logged in (a failed login, or a logout under way): no "connected",
                        // and the loop below is skipped.
                        if (client.loggedIn)
                            handler.post(new ConnectionTask(Connection.this, 6));
                        // nodaTimeout is 0 while the countdown is off; otherwise it holds the time
                        // at which both messages and chat were first seen null. timedOut records
                        // that the loop ended through that countdown.
                        long nodaTimeout = 0;
                        boolean timedOut = false;

                        // Each pass is one long poll of up to 60 s. The loop ends when loggedIn is
                        // cleared, when the thread is interrupted, or at one of the breaks below.
                        while (client.loggedIn && !isInterrupted()) {
                            String commands = "";
                            client.log.add("s:ack");
                            try {
                                Date date = new Date();
                                commands = SyncClient.postBytes(client.buildUrl("ack", true), null, 60000);
                                if (client.log.isEnabled()) {
                                    // only the command names are logged
                                    StringBuilder names = new StringBuilder();
                                    // Only command names are logged. For example, a reply of ["msg
                                    // ann hi","sync"] is logged as "ack = msg sync [1.2s]". A
                                    // reply that is not a JSON array logs the parse error here,
                                    // and the same reply ends the loop below.
                                    try {
                                        JSONArray array = new JSONArray(commands);
                                        for (int i = 0; i < array.length(); i++) {
                                            String command = array.getString(i);
                                            if (i > 0)
                                                names.append(' ');
                                            int pos = command.indexOf(' ');
                                            if (pos != -1)
                                                command = command.substring(0, pos);
                                            names.append(command);
                                        }
                                    } catch (JSONException e) {
                                        client.log.error(e);
                                    }
                                    double d = (new Date().getTime() - date.getTime()) / 1000.0;
                                    client.log.add("ack = " + names.toString()
                                            + String.format(Locale.getDefault(), " [%.1fs]", d));
                                }
                            } catch (IOException e) {
                                // A failed poll clears loggedIn and leaves commands empty, so the
                                // check below breaks out of the loop.
                                client.log.add("ack - " + e.getMessage());
                                client.loggedIn = false;
                            }

                            // An empty reply ends polling, which then goes on to logout and the
                            // reconnect step.
                            if (commands.isEmpty())
                                break;
                            try {
                                JSONArray array = new JSONArray(commands);
                                if (array.length() != 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        commands = array.getString(i);
                                        // Each command is posted as its own ServerMessageTask in
                                        // array order; the handler runs them in that order.
                                        handler.post(new ServerMessageTask(this, commands));
                                    }
                                }
                                // The countdown runs only while both messages and chat are null.
                                // The first such poll records the time, and a later poll more than
                                // 180 000 ms after it breaks with timedOut. Any poll that sees
                                // either one set resets the countdown to 0. Math.abs keeps a clock
                                // moved backwards from counting as elapsed time.
                                if ((messages == null) && (chat == null)) {
                                    if (nodaTimeout == 0)
                                        nodaTimeout = System.currentTimeMillis();
                                    else if (Math.abs(System.currentTimeMillis() - nodaTimeout) > 3 * 60 * 1000) {
                                        log.add("break after 3min");
                                        timedOut = true;
                                        break;
                                    }
                                } else
                                    nodaTimeout = 0;
                            } catch (JSONException e) {
                                // A reply that is not a JSON array ends the loop with timedOut
                                // still false, so logout and the reconnect step follow as usual.
                                log.error(e);
                                break;
                            }
                        }

                        // After the three-minute break no logout request is sent; ConnectionTask 3
                        // is posted instead.
                        if (!timedOut) {
                            client.sendRequest("logout", "", true);

                            // When the service was stopped meanwhile, the thread switches to
                            // DISCONNECTING, posts ConnectionTask 4 and stops the service rather
                            // than reconnecting.
                            if (!running) {
                                log.add("thread.exit");
                                setState(DISCONNECTING);
                                postReconnecting();
                                stopSelf();
                            } else {
                                log.add("reconnect");
                                // Reconnect path: post ConnectionTask 5 and cancel the alarm. Then
                                // post ConnectionTask 2 when offline or when no change was
                                // flagged; otherwise clear connectionChanged and post
                                // ConnectionTask 1.
                                handler.post(new ConnectionTask(Connection.this, 5));
                                log.add("cancelAlarm");
                                alarmManager.cancel(alarmIntent);
                                if (isOffline() || !connectionChanged)
                                    handler.post(new ConnectionTask(Connection.this, 2));
                                else {
                                    connectionChanged = false;
                                    handler.post(new ConnectionTask(Connection.this, 1));
                                }
                            }
                        } else {
                            handler.post(new ConnectionTask(Connection.this, 3));
                        }
                    }
                }
            }
        }

        //==================================================
        public void postReconnecting() {
            // Posts ConnectionTask 4 to the handler. It is used on each path where this thread
            // stops the service.
            handler.post(new ConnectionTask(Connection.this, 4));
        }
    }

    //==================================================
    public class SyncThread extends Thread {
        /**
         * Created at most once per SyncThread, and not reference-counted, so a single release
         * undoes any number of acquire calls.
         */
        public WifiManager.WifiLock wifiLock = null;
        public Context context;

        /**
         * Shows the ongoing sync notification, sets syncing, keeps the screen on, takes or drops
         * the Wi-Fi lock, and then hands the work to a SyncTask on a new thread. The call itself
         * returns without waiting for the sync.
         */
        public void startSync(Context context, boolean bgSync) {
            log.add("sync" + (bgSync ? " bgSync" : ""));
            this.context = context;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The "log" preference controls whether SyncTask logs; it defaults to true.
            boolean logEnabled = prefs.getBoolean("log", true);
            String text = getString(R.string.syncStartFull);
            NotificationHelper.ensureDefaultChannel(Connection.this);
            NotificationHelper.syncBuilder =
                    new Notification.Builder(Connection.this)
                            .setSmallIcon(R.drawable.sync)
                            .setContentTitle(getString(R.string.syncFiles))
                            .setContentText(text)
                            .setOngoing(true)
                            .setOnlyAlertOnce(true);
            // From Android O on, notifications need a channel; the builder is given the id "10001"
            // after ensureDefaultChannel has run.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationHelper.syncBuilder.setChannelId("10001");
            }
            Notification syncNotification = NotificationHelper.syncBuilder.build();

            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(R.drawable.sync, syncNotification);
            // Set before the SyncTask thread starts, so isConnected already reports false to any
            // other caller.
            syncing = true;
            Connection.handler.post(ScreenFlagTask.keepScreenOn);

            boolean wifi = false;
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                wifi = (mWifi != null) && (mWifi.getType() == ConnectivityManager.TYPE_WIFI);
            }
            // The high-performance Wi-Fi lock is held only when the active network is Wi-Fi. On
            // any other network, an existing lock is released and dropped.
            if (wifi) {
                if (wifiLock == null) {
                    WifiManager wf = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wf.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dMessage");
                    wifiLock.setReferenceCounted(false);
                }
                wifiLock.acquire();
            } else if (wifiLock != null) {
                wifiLock.release();
                wifiLock = null;
            }

            (new Thread(new SyncTask(this, logEnabled, bgSync))).start();
        }

        /**
         * Returns at once when the local hash is non-empty and equals the server's hash. Otherwise
         * procNotesJSON turns the server list into four id lists, which run in a fixed order:
         * delete on server, delete locally, download, upload. Each id advances one progress count
         * over the total.
         */
        public void syncNotes(SyncClient client, SyncStats stats) throws JSONException {
            String hash = SyncNDK.getNotesHash();
            if (!AppHelper.isEmpty(hash) && client.syncNotes("&s=getHash").equals(hash))
                return;

            // The notes database opens before any note step and closes in the finally block, even
            // when a step throws.
            SyncNDK.notesOpenDB();
            try {
                String jsonServer = client.syncNotes("&s=getJSON");
                String ids = SyncNDK.procNotesJSON(jsonServer);
                JSONObject o = new JSONObject(ids);
                JSONArray arrDelOnServer = o.getJSONArray("arrDelOnServer");
                JSONArray arrDel         = o.getJSONArray("arrDel");
                JSONArray arrGet         = o.getJSONArray("arrGet");
                JSONArray arrPut         = o.getJSONArray("arrPut");

                String data, id;
                // The progress total covers all four lists. For example, lists of 2, 1, 3 and 0
                // ids give max 6 and counts 1 to 6. The last argument of updateSyncProgress, 0 to
                // 3, names the phase.
                int max = arrDelOnServer.length() + arrDel.length() + arrGet.length() + arrPut.length();
                int count = 0;

                for (int i = 0; i < arrDelOnServer.length(); i++) {
                    id = arrDelOnServer.getString(i);
                    NotificationHelper.updateSyncProgress(instance, ++count, max, id, 0);
                    client.syncNotes("&s=Del&id=" + id);
                    stats.deletedOnServer++;
                }

                for (int i = 0; i < arrDel.length(); i++) {
                    id = arrDel.getString(i);
                    NotificationHelper.updateSyncProgress(instance, ++count, max, id, 1);
                    SyncNDK.noteDel(id);
                    stats.deletedLocal++;
                }

                for (int i = 0; i < arrGet.length(); i++) {
                    id = arrGet.getString(i);
                    NotificationHelper.updateSyncProgress(instance, ++count, max, id, 2);
                    data = client.syncNotes("&s=Get&id=" + id);
                    SyncNDK.noteSave(data);
                    stats.received++;
                    stats.receivedBytes += data.length();
                }

                for (int i = 0; i < arrPut.length(); i++) {
                    id = arrPut.getString(i);
                    NotificationHelper.updateSyncProgress(instance, ++count, max, id, 3);
                    data = SyncNDK.noteLoad(id);
                    client.sendAuthed("syncNotes3" + "&s=Put&id=" + id, data);
                    stats.sent++;
                    stats.sentBytes += data.length();
                }

                // Marks the notes as synced only after all four loops have finished; an exception
                // skips this step, so the next run compares hashes again.
                SyncNDK.notesUpdateSync();
            } finally {
                SyncNDK.notesCloseDB();
            }
        }

        /**
         * Follows the same four phases as syncNotes, but works on files under FileStorage.rootPath
         * and opens no database. A local file that cannot be deleted throws, which stops the whole
         * run.
         */
        public void syncFiles(SyncClient client, SyncStats stats) throws Exception {
            String hash = SyncNDK.getFilesHash();
            if (!AppHelper.isEmpty(hash) && client.syncFiles("&s=getHash").equals(hash))
                return;

            String jsonServer = client.syncFiles("&s=getJSON");
            String ids = SyncNDK.procFilesJSON(jsonServer);
            JSONObject o = new JSONObject(ids);
            JSONArray arrDelOnServer = o.getJSONArray("arrDelOnServer");
            JSONArray arrDel         = o.getJSONArray("arrDel");
            JSONArray arrGet         = o.getJSONArray("arrGet");
            JSONArray arrPut         = o.getJSONArray("arrPut");

            String name;
            File f;
            String param;
            int max = arrDelOnServer.length() + arrDel.length() + arrGet.length() + arrPut.length();
            int count = 0;

            for (int i = 0; i < arrDelOnServer.length(); i++) {
                name = arrDelOnServer.getString(i);
                NotificationHelper.updateSyncProgress(instance, ++count, max, name, 0);
                // File names are URL-encoded with the platform's default charset before being
                // added to the query.
                client.syncFiles("&s=del&name=" + URLEncoder.encode(name));
                stats.deletedOnServer++;
            }

            for (int i = 0; i < arrDel.length(); i++) {
                name = arrDel.getString(i);
                NotificationHelper.updateSyncProgress(instance, ++count, max, name, 1);
                f = storageFile(name);
                if (f.exists())
                    if (!f.delete())
                        throw new Exception("Error remove file '" + name + "'!");
                stats.deletedLocal++;
            }

            // Downloads, with a 120 s timeout, are attempted only while the client is logged in.
            // An IOException clears loggedIn, so the remaining downloads and uploads are skipped.
            // The counters advance whether or not a transfer ran.
            for (int i = 0; i < arrGet.length(); i++) {
                name = arrGet.getString(i);
                NotificationHelper.updateSyncProgress(instance, ++count, max, name, 2);
                f = storageFile(name);
                param = "&s=get&name=" + URLEncoder.encode(name);
                if (client.loggedIn) {
                    String request = StringUtils.concat("syncFiles", param);
                    client.log.add("s:" + request);
                    try {
                        Date date = new Date();
                        SyncClient.downloadToFile(client.buildUrl(request, true), f, 120000);
                        double d = (new Date().getTime() - date.getTime()) / 1000.0;
                        client.log.add(request + " = " + f.length() + "b "
                                + String.format(Locale.getDefault(), " [%.1fs]", d));
                    } catch (IOException e) {
                        client.log.add(request + " - " + e.getMessage());
                        client.loggedIn = false;
                    }
                }
                stats.received++;
                stats.receivedBytes += f.length();
            }

            // Uploads follow the same rules as downloads: 120 s timeout, attempted only while
            // logged in, and an IOException clears loggedIn.
            for (int i = 0; i < arrPut.length(); i++) {
                name = arrPut.getString(i);
                NotificationHelper.updateSyncProgress(instance, ++count, max, name, 3);
                f = storageFile(name);
                param = "&s=put&name=" + URLEncoder.encode(name);
                if (client.loggedIn) {
                    String request = StringUtils.concat("syncFiles", param);
                    client.log.add("s:" + request);
                    try {
                        Date date = new Date();
                        String result = SyncClient.uploadFile(client.buildUrl(request, true), f, 120000);
                        double d = (new Date().getTime() - date.getTime()) / 1000.0;
                        client.log.add(request + " = " + f.length() + "b " + result
                                + String.format(Locale.getDefault(), " [%.1fs]", d));
                    } catch (IOException e) {
                        client.log.add(request + " - " + e.getMessage());
                        client.loggedIn = false;
                    }
                }
                stats.sent++;
                stats.sentBytes += f.length();
            }

            // The server is marked synced first and then the local side. This is reached only when
            // no earlier step threw.
            client.syncFiles("&s=updateSync");
            SyncNDK.filesUpdateSync();
        }

        /**
         * Resolves a synced name against the storage root and throws IOException when the
         * canonical result lies outside it. For example, root "/data/x/" and name "../y" resolve
         * to "/data/y", which does not start with "/data/x/".
         */
        private File storageFile(String name) throws IOException {
            String root = FileStorage.rootPath;
            File f = new File(root + name);
            String base = new File(root).getCanonicalPath();
            // The separator is appended only when root is empty or ends with one, so that
            // "/data/xy" does not pass as lying under "/data/x/".
            if ((root.isEmpty() || root.endsWith(File.separator)) && !base.endsWith(File.separator))
                base += File.separator;
            if (!f.getCanonicalPath().startsWith(base))
                throw new IOException("Invalid file name '" + name + "'");
            return f;
        }

        //==================================================
        public class SyncStats {
            /**
             * Counters and byte totals filled by syncNotes and syncFiles for one sync run.
             */
            public int deletedOnServer = 0;
            public int deletedLocal = 0;
            public int received = 0;
            public int sent = 0;
            public long receivedBytes = 0L;
            public long sentBytes = 0L;

            /**
             * Reports the non-zero counts on one line. For example, received=2, receivedBytes=2048
             * and 4 s give " Received=2\n Received=<size of 2048> Time=4.000s <size of 512>/s".
             * Zero elapsed milliseconds make the rate division yield Infinity, which the cast to
             * long turns into Long.MAX_VALUE.
             */
            public String summary(TimeInfo timeInfo) {
                StringBuilder s = new StringBuilder();
                if (received > 0)
                    s.append(" Received=").append(received);
                if (sent > 0)
                    s.append(" Sent=").append(sent);
                if (deletedLocal > 0)
                    s.append(" Deleted=").append(deletedLocal);
                if (deletedOnServer > 0)
                    s.append(" Deleted On Server=").append(deletedOnServer);

                // With all four counts at zero, only "no actions" is reported; the byte, time and
                // rate line is left out.
                if (s.length() == 0) s.append("no actions");
                else {
                    s.append("\n");
                    if (receivedBytes > 0)
                        s.append(" Received=").append(SyncNDK.formatSize(receivedBytes));
                    if (sentBytes > 0)
                        s.append(" Sent=").append(SyncNDK.formatSize(sentBytes));
                    s.append(" Time=");
                    double d = (new Date().getTime() - timeInfo.start.getTime()) / 1000.0;
                    s.append(String.format(Locale.getDefault(), "%.3fs", d));
                    double rate = (receivedBytes + sentBytes) / ((new Date().getTime() - timeInfo.start.getTime()) / 1000.0);
                    s.append(" ").append(SyncNDK.formatSize((long) rate));
                    s.append("/s");
                }
                return s.toString();
            }
        }
    }
}
