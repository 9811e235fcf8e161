/*
 * Runs the main screen: a grid of known users, each with an online indicator and an unread-message
 * badge, plus an action bar and menus that follow Connection.state and start or stop the
 * Connection service. The users array is the shared state: onCreate rebuilds it from the
 * space-separated "users" preference, the adapter draws from it, and onDestroy writes the names
 * back. onResume registers this activity as Connection.messages until onPause. It also reacts to
 * share intents: images go through a user picker, a size confirmation and a copy into that user's
 * sync folder, and text goes to a user picker. onCreate asks for storage permissions, and the
 * result either finishes the activity or triggers auto-connect.
 */
package com.meltanix.dmessage2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.dmessage.tasks.DebugLog;
import app.dmessage.tasks.SendChoiceListener;
import storage.FileStorage;
import util.AppHelper;

/**
 * The activity is its own grid item-click listener and popup-menu listener. Popup items go through
 * the same dispatch as the options menu.
 */
@SuppressLint("SdCardPath")
public class DMessage extends Activity implements AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener
{
    /**
     * Null until a non-empty "users" preference is read in onCreate. The adapter reports zero
     * items while it is null. Entries are updated in place, and refreshUserList redraws the grid.
     */
    public UserEntry []users;
    public GridView grid;
    /**
     * Set in onCreateOptionsMenu. Until then updateSyncMenuItem has nothing to update.
     */
    public MenuItem syncMenuItem=null;
    /**
     * Set by onNewIntent. The next onResume consumes it in place of getIntent() and then clears
     * it.
     */
    public Intent pendingIntent=null;


    /**
     * Enables the "sync files" item only while Connection.isConnected() is true, and swaps in the
     * disabled icon otherwise.
     */
    public void updateSyncMenuItem()
    {
        if (syncMenuItem != null)
        {
            boolean canDoSync=Connection.isConnected();
            syncMenuItem.setEnabled(canDoSync);
            syncMenuItem.setIcon(canDoSync ? R.drawable.sync:R.drawable.sync_dis);
        }
    }

    public final void updateColumns()
    {
        Point p=new Point();
        WindowManager w=(WindowManager)getSystemService(WINDOW_SERVICE);
        w.getDefaultDisplay().getSize(p);


        // Three columns when the display is wider than tall, two otherwise. For example, 1920x1080
        // gives 3, while 1080x1920 or a square display gives 2.
        grid.setNumColumns(p.x>p.y ? 3:2);
    }


    /**
     * Request code 2 comes from FileStorage.pickPhoto in the contact menu, and code 1 from the
     * settings screen. Every code other than 1, including 2, is also passed to super.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        if (request == 2)
            FileStorage.handleResult(this,result, data);

        if (request==1)
        {
            // apply the logging setting after returning from the settings screen
            DebugLog log=Connection.log;
            // Re-reads the setting on every return from Settings, so logging can be switched
            // either way without a restart.
            if (Settings.isLogEnabled(this))
                log.start("");
            else
            {
                // Logging is turned off by closing the writer and dropping both references.
                if (log.logWriter!=null)
                    log.logWriter.close();
                log.logFile=null;
                log.logWriter=null;
            }

        }
        else super.onActivityResult(request, result, data);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateColumns();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Connection.log.add("main.create");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        grid=(GridView)findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        grid.setOnCreateContextMenuListener(this);
        // The adapter reads the users field on every call, so the grid does not need a new adapter
        // when the array is filled later in this method.
        grid.setAdapter(new UserListAdapter());
        if (getActionBar()!=null)
        {
            getActionBar().setHomeButtonEnabled(true);
        }

        updateColumns();
        FileStorage.syncPath=AppHelper.getStoragePath(this);
        // Without a sync path the activity closes. Users, permissions and auto-connect are then
        // skipped entirely.
        if (AppHelper.isEmpty(FileStorage.syncPath))
        {
            Toast.makeText(this,"Error detect Sync-Path",Toast.LENGTH_LONG).show();
            finish();
        } else
        {
            NotificationManager mgr=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Removes any notification posted under the id R.drawable.update.
            mgr.cancel(R.drawable.update);
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
            String userList=prefs.getString("users","");
            if (userList.length()>0)
            {
                // Names are stored separated by single spaces, and counts are not stored. For
                // example, "ann bob" yields two entries with onlineCount 0 and newCount 0.
                String[] u=userList.split(" ");
                users=new UserEntry[u.length];
                for(int i=0;i<u.length;i++)
                    users[i]=new UserEntry(u[i],0,0);
                refreshUserList();
            }


            // The answer arrives in onRequestPermissionsResult under code 1234. Auto-connect runs
            // here without waiting for that answer, and a granted answer runs it again.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1234);
            autoConnectIfEnabled();
        }

    }

    @Override
    public void onDestroy()
    {
        // Only names are saved, in list order, and counts are dropped. An empty list stores "",
        // which onCreate treats as no users; a list never loaded (null) keeps the stored one.
        StringBuilder sb=new StringBuilder();
        if (users!=null && users.length>0)
        {
            for(UserEntry u:users)
            {
                if (sb.length()>0)
                    sb.append(' ');
                sb.append(u.name);
            }
        }
        if (users!=null)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("users",sb.toString()).apply();
        Connection.log.add("main.destroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button toggles: it starts the service when disconnected and stops it in any
        // other state.
        if (item.getItemId() == android.R.id.home)
        {
            if (Connection.state==Connection.DISCONNECTED)
                startConnection();
            else
                stopConnection();
            return true;
        }

        // Each branch falls through to the final return true. Unknown ids are reported as handled
        // too.
        if (item.getItemId()==R.id.mnuConnect)
            startConnection();
        else if (item.getItemId()==R.id.mnuDisconnect)
            stopConnection();
        else if (item.getItemId()==R.id.mnuSettings)
            startActivityForResult(new Intent(this,Settings.class),1);
        else if (item.getItemId()==R.id.mnuStat)
        {
            Connection.runCommand("stat");
        }
        else if (item.getItemId()==R.id.mnuSyncFiles)
            Connection.manualSync(this);
        else if (item.getItemId()==R.id.mnuOpenSyncFolder)
        {
            // When the sync folder does not exist, the item silently does nothing.
            if (new File(FileStorage.syncPath).exists())
            {
                try
                {
                    startActivity(FileStorage.openPathIntent(FileStorage.syncPath));
                }
                catch (Exception e)
                {
                    Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (item.getItemId()==R.id.mnuOpenNotes)
        {
            // t is assigned on both failure paths, either from the exception message or from the
            // "notes app missing" string. It is shown once below, and only success returns early.
            Toast t;
            if (AppHelper.isPackageInstalled(this, "com.meltanix.dnote"))
            {
                try
                {
                    startActivity(FileStorage.notesIntent());
                    return true;
                }
                catch (Exception e)
                {
                    t=Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG);
                }
            }
            else
                t=Toast.makeText(this, R.string.dnoteismissing, Toast.LENGTH_LONG);

            t.show();
        }
        else if (item.getItemId()==R.id.mnuAbout)
        {
            // The about text comes from native code and is shown by Msg through its "msg" extra.
            String about=NDK.about();
            startActivity(new Intent(this,Msg.class).putExtra("msg",about));
        }
        else if (item.getItemId()==R.id.mnuExit)
        {
            // Exit stops the service in any state other than DISCONNECTED before closing the
            // activity.
            if (Connection.state!=Connection.DISCONNECTED)
                stopConnection();
            finish();
        }
        else
            if (item.getItemId()==R.id.mnuViewLog)
            {
                // Both log items do nothing while logging is off. onMenuOpened also hides them
                // then.
                if (!Connection.log.isEnabled())
                    return true;
                try
                {
                    startActivity(AppHelper.createIntent(this, Intent.ACTION_VIEW, (String) Connection.log.logFile, null));
                    return true;
                }
                catch (Exception e)
                {
                    Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
                }
            }
            else if (item.getItemId()==R.id.mnuOpenLogDir)
            {
                if (!Connection.log.isEnabled())
                    return true;
                try
                {
                    startActivity(FileStorage.openPathIntent(Connection.log.logDir));
                    return true;
                }
                catch (Exception e)
                {
                    Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
                }

            }


        return true;
    }



    /**
     * A denied permission name is cut to the part after its last dot. For example,
     * "android.permission.WRITE_EXTERNAL_STORAGE" becomes "WRITE_EXTERNAL_STORAGE", and several
     * names are joined with ",\n". Any denial closes the activity. An empty result, or any other
     * request code, counts as success and auto-connects.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean success=true;
        if (requestCode==1234)
        {
            ArrayList<String> denied=new ArrayList<>();
            for(int i=0;i<grantResults.length;i++)
                if (grantResults[i]!=PackageManager.PERMISSION_GRANTED)
                    denied.add(permissions[i]);

            if (denied.size()>0)
            {
                String msg=getString(R.string.permissionsDenied)+'\n';
                {
                    String s=null;
                    for(String x:denied)
                    {
                        // s starts null, so the first name gets no separator in front of it.
                        s=(s==null) ? "" : s+",\n";
                        int lsh=x.lastIndexOf('.');
                        if (lsh>0)
                            x=x.substring(lsh+1);
                        s=s+x;
                    }
                    msg+=s;

                }
                Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
                success=false;
            }
        }

        if (!success)
        {
            finish();
        }

        if (success)
            autoConnectIfEnabled();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Connection.log.add("main.resume");
        updateStatusBar();
        // Registers this activity with Connection while it is in the foreground. onPause sets the
        // field back to null.
        Connection.messages=this;
        if (Connection.state==Connection.CONNECTED)
        {
            // When connected, asks the service for a fresh user list. When disconnected, zeroes
            // every online count so no user looks online.
            Connection.runCommand("userList");
            updateSyncMenuItem();
        }
        else if (Connection.state==Connection.DISCONNECTED)
        {
            resetOnlineCounts();
            updateSyncMenuItem();
        }

        // A reconnecting service, or a connected one whose sync thread is missing or dead, gets
        // syncReconnect. A connected service can therefore get both the userList command and a
        // reconnect in the same resume.
        if (Connection.state==Connection.RECONNECTING && Connection.instance!=null)
            Connection.instance.syncReconnect();

        if (Connection.state==Connection.CONNECTED && Connection.instance!=null && (Connection.syncThread==null || !Connection.syncThread.isAlive()))
            Connection.instance.syncReconnect();

        // An intent delivered through onNewIntent takes precedence over the one that launched the
        // activity.
        Intent inData= pendingIntent!=null ? pendingIntent : getIntent();
        if (inData!=null)
        {


            String action=inData.getAction();
            String type = inData.getType();



            if (type != null)
            {

                if (type.startsWith("image/"))
                {
                    // A single shared image is wrapped in a one-element list, so both share
                    // actions use sendImages. A null list from SEND_MULTIPLE is ignored there.
                    if (Intent.ACTION_SEND.equals(action))
                    {
                        Parcelable stream = inData.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (stream != null)
                        {
                            ArrayList<Parcelable> imgList = new ArrayList<>();
                            imgList.add(stream);
                            sendImages(imgList);
                        }
                    }
                    else if (Intent.ACTION_SEND_MULTIPLE.equals(action) )
                    {
                        ArrayList<Parcelable> list = inData.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        sendImages(list);
                    }
                }
                else if (type.equals("text/plain"))
                {
                    if (Intent.ACTION_SEND.equals(action))
                    {
                        String msg= inData.getStringExtra(Intent.EXTRA_TEXT);
                        if (!AppHelper.isEmpty(msg))
                        {
                            // The text picker includes the user's own name, unlike the image
                            // picker.
                            String[] users=getUserNames(true);
                            new AlertDialog.Builder(this).setIcon(R.drawable.meltanix_green)
                                    .setTitle(R.string.SelectUser4Send)
                                    .setItems(users, new SendChoiceListener(this, users,msg)).show();
                        }
                    }
                }
            }
            // Both sources are cleared, so the next resume does not process the same share again.
            // After setIntent(null), getIntent() returns null.
            pendingIntent=null;
            setIntent(null);
        }
    }

    /**
     * Does nothing unless the "autoConnect" preference is set; it defaults to false. A connected
     * service only has its sync thread restarted when that thread is missing or dead. Any other
     * state starts the service, including while it is connecting or disconnecting.
     */
    public final void autoConnectIfEnabled()
    {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoConnect",false))
        {
            if (Connection.state==Connection.CONNECTED)
            {
                if (Connection.syncThread==null || !Connection.syncThread.isAlive())
                    Connection.instance.syncReconnect();
            }
            else
                startConnection();
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Only stored here. The onResume that follows processes it.
        pendingIntent=intent;
    }

    @Override
    public void onPause()
    {
        Connection.log.add("main.pause");
        Connection.messages=null;
        super.onPause();
    }

    /**
     * i indexes the users array, and grid positions match array indices. The user's name and
     * onlineCount go to Chat, and the unread count is cleared before the grid redraws.
     */
    public void openChat(int i)
    {
        startActivity(new Intent(this,Chat.class).putExtra("user",users[i].name).putExtra("online",users[i].onlineCount));
        users[i].newCount=0;
        refreshUserList();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo ctxt=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int i=ctxt.position;
        // A negative position means the menu was not opened on a grid item.
        if (i<0) return false;

        if (item.getItemId()==R.id.mnuChat)
        {
            openChat(i);
        }
        else if (item.getItemId()==R.id.mnuInfo)
        {
            Connection.runCommand("info "+users[i].name);
        }
        else if (item.getItemId()==R.id.mnuPhoto)
        {
            // Request code 2 returns the picked photo through onActivityResult to
            // FileStorage.handleResult.
            FileStorage.pickPhoto(this,users[i].name,2);
        }

        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        MenuInflater inf=getMenuInflater();
        inf.inflate(R.menu.contact,menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inf=getMenuInflater();
        inf.inflate(R.menu.main,menu);
        syncMenuItem=menu.findItem(R.id.mnuSyncFiles);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        openChat(position);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
         return onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        if (menu!=null)
        {
            MenuItem mi=menu.findItem(R.id.mnuConnect);
            mi.setVisible(Connection.state==Connection.DISCONNECTED);

            mi=menu.findItem(R.id.mnuDisconnect);
            // Disconnect shows while connecting, connected or reconnecting. Neither item shows
            // while disconnecting.
            mi.setVisible(Connection.state==Connection.CONNECTED||Connection.state==Connection.CONNECTING||Connection.state==Connection.RECONNECTING);

            // Statistics show only when connected. Both log items show only while logging is
            // enabled.
            menu.findItem(R.id.mnuStat).setVisible(Connection.state==Connection.CONNECTED);

            menu.findItem(R.id.mnuViewLog).setVisible(Connection.log.isEnabled());

            menu.findItem(R.id.mnuOpenLogDir).setVisible(Connection.log.isEnabled());
        }

        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Keeps array order. A user is included when a file or folder named after them exists under
     * FileStorage.syncPath, or, if includeSelf is set, when the name equals the "username"
     * preference. For example, if the own name "ann" has no folder, it appears only with
     * includeSelf set. A null users array gives an empty result.
     */
    public String []getUserNames(boolean includeSelf)
    {
        ArrayList<String> users = new ArrayList<>();
        String me = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
        if (this.users != null)
        {
            for(UserEntry user:this.users)
            {
                if ((includeSelf && me.equals(user.name)) || (new File(FileStorage.syncPath + user.name)).exists())
                {
                    users.add(user.name);
                }
            }
        }
        return (users.toArray(new String[users.size()]));
    }


    public void resetOnlineCounts()
    {
        if (users != null)
        {
            for (UserEntry user : users)
                user.onlineCount = 0;
        }
        refreshUserList();
    }

    public class SaveImagesClickListener implements DialogInterface.OnClickListener
    {
        public ArrayList<Parcelable>uris;
        public String userName;

        public SaveImagesClickListener(ArrayList<Parcelable> uris, String userName)
        {
            this.uris = uris;
            this.userName=userName;
        }
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            ArrayList<String>errors=new ArrayList<>();
            ArrayList<String>files=new ArrayList<>();
            int count=0;
            for(Parcelable uri : uris)
            {
                // The timestamp has one-second resolution, so several images in one share can
                // collide. The loop takes the first free name: image_T.jpg, then image_T_2.jpg
                // (i=1), image_T_3.jpg and so on.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());

                String s = FileStorage.syncPath + userName + '/';
                // find a file name that is not taken yet
                for(int i=0;;i++)
                {
                    String ext=(i==0 ? "" : "_"+String.valueOf(i+1))+".jpg";
                    String filename=s + "image_" + timestamp + ext;
                    if (!(new File(filename).exists()))
                    {
                        s=filename;
                        break;
                    }
                }

                try
                {

                    InputStream in= getContentResolver().openInputStream((Uri)uri);
                    OutputStream out=null;
                    try
                    {
                        out=new FileOutputStream(new File(s));
                        byte []buf=new byte[1024];
                        // Copies in 1024-byte chunks until read returns 0 or -1. The finally block
                        // closes both streams even when a write fails.
                        for(;;)
                        {
                            int l=in.read(buf);
                            if (l<=0)
                                break;
                            out.write(buf, 0, l);
                        }
                    }
                    finally
                    {
                        in.close();
                        if (out!=null)
                            out.close();
                    }
                    count++;
                    // Only the bare file name after the last '/' is kept for the outgoing message.
                    files.add(s.substring(s.lastIndexOf('/')+1));
                }
                catch (IOException e)
                {
                    // A failed image is recorded by its exception message, and the loop goes on
                    // with the next one.
                    errors.add(e.getMessage());
                }

            }
            // Zero copies uses the "no files" text, one uses the singular format, and more use the
            // plural format, each filled with count.
            String msg=(count==0) ? getString(R.string.noFilesCopied) :
                    ((count==1) ? String.format(getString(R.string.fileCopied2Sync),count): String.format(getString(R.string.filesCopied2Sync),count)) ;
            if (errors.size()>0)
            {
                msg+="\n\n"+getString(R.string.Errors);
                for(String s:errors)
                    msg+="\n"+s;
            }

            if (count>0)
            {
                // If manualSync returns false, a note asks the user to sync by hand. Otherwise a
                // "doSync <user>" command targets this user.
                if (!Connection. manualSync(DMessage.this))
                    msg += "\n" + getString(R.string.need2SyncManually);
                else
                    Connection.runCommand("doSync " + userName);
            }

            // Each copied file is announced whether or not the sync could start.
            for(int i=0;i<files.size();i++)
            {
                Connection. sendMessage(userName,"file://"+files.get(i));
            }

            AppHelper.showDialog(DMessage.this, "Sync", msg);

        }
    }

    /**
     * Runs when a user is picked for shared images. It adds up the images' reported sizes, asks
     * for confirmation, and on OK passes the same uris and the chosen name to
     * SaveImagesClickListener.
     */
    public class SendImagesClickListener implements DialogInterface.OnClickListener
    {
        public ArrayList<Parcelable> uris;
        public String[] userNames;

        public SendImagesClickListener(ArrayList<Parcelable> uris, String[] userNames)
        {
            this.uris = uris;
            this.userNames = userNames;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
            String sel=userNames[which];

            long bytesCopy=0;
            int count=0;
            for(Parcelable uri : uris)
            {
                // count includes images whose stream cannot be opened, so the dialog reports every
                // shared image.
                count++;
                try
                {
                    InputStream in = getContentResolver().openInputStream((Uri)uri);
                    if (in!=null)
                    {
                        // The image's size is taken from available() on the freshly opened stream.
                        bytesCopy+=in.available();
                        in.close();
                    }

                }
                catch (Exception e)
                {
                    // unreadable images do not count towards the size
                }


            }
            String size=SyncNDK.formatSize(bytesCopy);
            // count, the formatted total and the chosen name fill either the plural or the
            // singular string.
            String msg=count>1 ? getString(R.string.SendImages,count, size,sel):
                                 getString(R.string.SendImage,count,size,sel);

            new AlertDialog.Builder(DMessage.this).setIcon(R.drawable.meltanix_green)
                    .setMessage(msg).setNegativeButton(android.R.string.cancel,null)
                    .setPositiveButton(android.R.string.ok, new SaveImagesClickListener(uris,sel)).show();

        }
    }



    public void sendImages(ArrayList<Parcelable> uris)
    {
        if (uris==null || uris.size()==0) return;
        String []users=getUserNames(false);
        // The image picker leaves out the user's own name unless a folder exists for it.
        new AlertDialog.Builder(this).setIcon(R.drawable.meltanix_green).setTitle(R.string.SelectUser4Send).setItems(users, new SendImagesClickListener(uris,users)).show();

    }



    /**
     * Maps the connection state to the action bar title. The icon is green only when connected,
     * and an unrecognised state shows the error text. The sync menu item is refreshed too.
     */
    public void updateStatusBar()
    {
        int id_text;
        int icon=R.drawable.meltanix_grey;
        switch (Connection.state)
        {
            case Connection.DISCONNECTING: id_text= R.string.Disconnecting; break;
            case Connection.DISCONNECTED: id_text=R.string.Disconnected; break;
            case Connection.CONNECTED: id_text= R.string.Connected; icon= R.drawable.meltanix_green; break;
            case Connection.CONNECTING: id_text= R.string.Connecting; break;
            case Connection.RECONNECTING:id_text=R.string.Reconnecting; break;
            default: id_text= R.string.error; break;
        }
        if (getActionBar()!=null)
        {
            getActionBar().setIcon(icon);
            getActionBar().setTitle(id_text);
        }

        updateSyncMenuItem();
    }

    public void refreshUserList()
    {
        BaseAdapter a=(BaseAdapter)grid.getAdapter();
        // Makes the grid re-query the adapter, which reads the current users array.
        a.notifyDataSetChanged();
    }


    public final void startConnection()
    {
        // The same Connection service is started and stopped by the home button, the menu items
        // and auto-connect.
        startService(new Intent(this, Connection.class));
    }
    public final void stopConnection()
    {
        stopService(new Intent(this, Connection.class));
    }

    public class UserListAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return (users==null) ? 0 : (users.length);
        }

        @Override
        public Object getItem(int i)
        {
            return users[i];
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Reuses a recycled row when one is given. onlineCount 0 shows the offline icon, and 1 to
         * 9 show online to online9. Above 9, the plain online icon is shown with the number as
         * text; for example, 12 shows "12". Negative counts fall to the default online icon. The
         * envelope shows for one or more new messages, and the number shows only from two.
         */
        @Override
        public View getView(int i, View v, ViewGroup parent)
        {
            if (v==null)
                v=getLayoutInflater().inflate(R.layout.main_item,null,true);

            ((TextView) v.findViewById(R.id.name)).setText(users[i].name);
            int imgRes=R.drawable.offline;

            if (users[i].onlineCount!=0)
            {
                switch (users[i].onlineCount)
                {
                    case 1: imgRes=R.drawable.online; break;
                    case 2: imgRes=R.drawable.online2; break;
                    case 3: imgRes=R.drawable.online3; break;
                    case 4: imgRes=R.drawable.online4; break;
                    case 5: imgRes=R.drawable.online5; break;
                    case 6: imgRes=R.drawable.online6; break;
                    case 7: imgRes=R.drawable.online7; break;
                    case 8: imgRes=R.drawable.online8; break;
                    case 9: imgRes=R.drawable.online9; break;
                    default: imgRes=R.drawable.online; break;
                }
            }

            ((ImageView)v.findViewById(R.id.img)).setImageResource(imgRes);

            final View vOnlineCnt=v.findViewById(R.id.onlineCnt);
            vOnlineCnt.setVisibility((users[i].onlineCount>9) ? View.VISIBLE : View.GONE);
            if (users[i].onlineCount>9)
                ((TextView)v.findViewById(R.id.onlineCnt)).setText(String.valueOf(users[i].onlineCount));

            v.findViewById(R.id.imgMsg).setVisibility(  (users[i].newCount>0) ? View.VISIBLE : View.GONE );
            v.findViewById(R.id.newCnt).setVisibility( (users[i].newCount>1) ? View.VISIBLE : View.GONE);
            if (users[i].newCount>1)
            {
                ((TextView)v.findViewById(R.id.newCnt)).setText(String.valueOf(users[i].newCount));
            }
            return v;
        }
    }

    /**
     * One grid entry: the user's name, how many online entries the icon and label show, and how
     * many unread messages the badge shows.
     */
    public static class UserEntry
    {
        public String name;
        public int onlineCount;
        public int newCount;
        public UserEntry(String name, int onlineCount, int newCount)
        {
            this.name=name;
            this.onlineCount=onlineCount;
            this.newCount=newCount;
        }
    }



}
