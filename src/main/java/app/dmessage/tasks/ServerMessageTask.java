/*
 * Either sends one request through the connection's client, or acts on one line received from the
 * server. A received line is split at its first space into a command name and data. The name picks
 * a branch that parses the data, mostly as JSON. Depending on the branch, it updates whichever of
 * the message list or chat screen is open through Connection's static fields, posts a notification
 * or toast, or answers with another command through Connection.runCommand. The hasMsg and noNewMsg
 * branches share the static Connection.pendingCommand.
 */
package app.dmessage.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.meltanix.dmessage2.Chat;
import com.meltanix.dmessage2.Connection;
import com.meltanix.dmessage2.DMessage;
import com.meltanix.dmessage2.R;
import com.meltanix.dmessage2.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.AppHelper;

/**
 * handles a command line received from the server, or sends a request
 * through the client
 */
public final class ServerMessageTask implements Runnable
{
	/**
	 * Kind 0 sends the command in message through the client, with the arguments in payload. Any
	 * other kind parses message as one server command line.
	 */
	public final int kind;
	public final Object payload;
	public final String message;

	/**
	 * Builds a kind 0 task; the request goes out when run is called, not here.
	 */
	public ServerMessageTask(String command, String args)
	{
		this.kind = 0;
		this.message = command;
		this.payload = args;
	}

	/**
	 * Builds a task for one received line; the thread's outer Connection supplies the context for
	 * notifications and preferences, and the client's username.
	 */
	public ServerMessageTask(Connection.ConnectionThread connectionThread, String message)
	{
		this.kind = 1;
		this.payload = connectionThread;
		this.message = message;
	}

	@Override
	public final void run()
	{
		switch (this.kind)
		{
		case 0:
		{
			String command = this.message;
			String args = (String) this.payload;
			Connection.instance.client.sendRequest(command, args, true);
			return;
		}
		default:
		{
			Connection.ConnectionThread connectionThread = (Connection.ConnectionThread) this.payload;
			String msg = this.message;
			Connection connection = connectionThread.outer;

			// With no space, or a space at index 0, data is empty and msg stays whole; "typing
			// bob" gives the name "typing" and the data "bob".
			int i = msg.indexOf(' ');
			String data;
			// keep command name only
			if (i <= 0)
			{
				data = "";
			} else
			{
				data = msg.substring(i + 1);
				msg = msg.substring(0, i);
			}
			// The data is a JSON object with id, from and to; a missing key or bad JSON is
			// reported through AppHelper, and no reply is sent.
			if (msg.equals("msg"))
			{
				try
				{
					JSONObject json = new JSONObject(data);
					int messageId = json.getInt("id");
					String from = json.getString("from");
					String to = json.getString("to");
					String cmd = "hasMsg";
					// When the open chat is with either party, the message is appended and the
					// list scrolled to its last row; only the recipient, whose client username
					// equals to, then replies gotMsg with the sender and id.
					if (Connection.chat != null && (Connection.chat.userName.equals(from) || Connection.chat.userName.equals(to)))
					{
						// reply with gotMsg if the user is chatting
						Connection.chat.addMessage(json);
						((BaseAdapter) Connection.chat.getListAdapter()).notifyDataSetChanged();
						Connection.chat.getListView().setSelection(Connection.chat.messages.size() - 1);
						if (!connection.client.username.equals(to))
						{
							break;
						}
						cmd = "gotMsg " + from + " " + messageId;
					} else
					{
						// Messages not addressed to this user end here with no reply; for the
						// recipient, an open message list gets its users refreshed, and hasMsg is
						// sent.
						if (!connection.client.username.equals(to))
						{
							break;
						}
						if (Connection.messages != null)
						{
							Connection.runCommand("userList");
						}
					}
					Connection.runCommand(cmd);
				} catch (Exception e1)
				{
					AppHelper.reportError(connection, e1);
				}
			} else if (msg.equals("alert"))
			{
				try
				{
					NotificationHelper.showMessageNotification(connection, "Alert", data);
				} catch (Exception e)
				{
					AppHelper.reportError(connection, e);
				}
			} else if (msg.equals("hasMsg"))
			{
				// The data is "cmd array". A cmd equal to the stored pendingCommand is ignored;
				// otherwise it is stored even before the array check, so a later line with the
				// same cmd is skipped even if this one had no array.
				if ((i = data.indexOf(' ')) <= 0)
				{
					break;
				}
				String cmd = data.substring(0, i);
				if (cmd.equals(Connection.pendingCommand))
				{
					break; // ignore if replying to the same command
				}
				Connection.pendingCommand = cmd;
				if (data.length() <= i + 1)
				{
					break; // no array following cmd
				}
				data = data.substring(i + 1);
				// show notification
				try
				{
					StringBuilder s = new StringBuilder(); // summary
					StringBuilder sp = new StringBuilder(); // speech
					StringBuilder sTitle = new StringBuilder(); // title
					StringBuilder statusMsg = new StringBuilder(); // text
					boolean single;

					int numMsgs = 0;
					String name = null;
					JSONObject user;
					JSONArray u = new JSONArray(data);
					if (u.length() != 0)
					{
						// check if new message has only one sender
						single = true;
						name = null;
						// Stops at the first name that differs from the first entry's, so single
						// stays true only when every entry names the same user.
						for (int k = 0; k < u.length(); k++)
						{
							String str = u.getJSONObject(k).getString("user");
							if (name == null)
							{
								name = str;
							} else if (!str.equals(name))
							{
								single = false;
								break;
							}
						}
						// For user a with one message and user b with two, sTitle becomes "a,
						// b(2)". Because the senders differ, statusMsg puts "a: " and "b: " before
						// each user's bodies, with one body per line, while sp joins each user's
						// bodies with spaces.
						for (int k = 0; k < u.length(); k++)
						{
							user = u.getJSONObject(k);
							name = user.getString("user");
							JSONArray msgs = user.getJSONArray("msgs");
							numMsgs += msgs.length();
							// every user to be shown as a single line
							s.append(Connection.buildNotificationText(s.length() == 0, name, msgs.length()));
							if (sTitle.length() > 0)
							{
								sTitle.append(", ");
							}
							sTitle.append(name);
							if (msgs.length() > 1)
							{
								sTitle.append('(').append(msgs.length()).append(')');
							}
							if (!single)
							{
								if (statusMsg.length() > 0)
								{
									statusMsg.append('\n');
								}
								statusMsg.append(name).append(": ");
							}
							sp.append(Connection.buildNotificationText(sp.length() == 0, name, msgs.length())).append(": ");
							for (int k2 = 0; k2 < msgs.length(); k2++)
							{
								JSONObject message = msgs.getJSONObject(k2);
								if (k2 > 0)
								{
									statusMsg.append('\n');
									sp.append(' ');
								}
								statusMsg.append(message.getString("body").trim());
								sp.append(message.getString("body"));
							}
						}
						// Prefixes the title with the from string and a space.
						sTitle.insert(0, ' ');
						sTitle.insert(0, connection.getString(R.string.from));
						// More than one entry opens the message list; one entry opens that user's
						// chat, with name still holding the only user read in the loop.
						Intent notificationIntent = u.length() > 1 ? new Intent(connection, DMessage.class)
								: new Intent(connection, Chat.class).putExtra("user", name);
						// speak the messages in "carMode", the summary in "speak" mode
						String text;
						// Any speech value other than carMode or speak gives null text.
						if (PreferenceManager.getDefaultSharedPreferences(connection)
								.getString("speech", "").equals("carMode"))
						{
							text = sp.toString();
						} else
						{
							String sound = PreferenceManager.getDefaultSharedPreferences(connection).getString("speech", "");
							text = sound.equals("speak") ? s.toString() : null;
						}
						NotificationHelper.showNewMessageNotification(connection, sTitle.toString(), statusMsg.toString(), notificationIntent,
								numMsgs, text, u.length() == 1);
					}
				} catch (JSONException e)
				{
					// a malformed list is ignored
				}
			} else if (msg.equals("noNewMsg"))
			{
				// clear the new-message notification
				Connection.pendingCommand = "E";
				((NotificationManager) connection.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.drawable.message);

				// reset the new-message counts in the user list
				DMessage instance = Connection.messages;
				// New counts are zeroed only when users is set, but the list is refreshed either
				// way.
				if (instance != null)
				{
					if (instance.users != null)
					{
						for (DMessage.UserEntry user : instance.users)
						{
							user.newCount = 0;
						}
					}
					instance.refreshUserList();
				}
			} else
			{
				// Only the typing, info and stat branches assign toast and reach toast.show; every
				// other branch leaves through break.
				Toast toast;
				if (msg.equals("typing"))
				{
					// Typing notices are shown only while the message list or a chat is open.
					if (Connection.messages == null && Connection.chat == null)
					{
						break;
					}
					toast = Toast.makeText(connection, data + connection.getString(R.string.isTyping), Toast.LENGTH_SHORT);
				} else if (msg.equals("info") || msg.equals("stat"))
				{
					toast = Toast.makeText(connection, data, Toast.LENGTH_LONG); // server message
				} else if (msg.equals("pwd"))
				{
					Settings.savePassword(Connection.instance, data);
					// inform the user about the changed password
					Toast.makeText(Connection.instance, R.string.newPwdIsSet, Toast.LENGTH_LONG).show();
					break;
				} else if (msg.equals("sync"))
				{
					// start a sync if the bgSync setting allows the current network
					String bgSync = PreferenceManager.getDefaultSharedPreferences(connection).getString("bgSync", "");
					// bgSync "off" never syncs, "wifi" needs a connected Wi-Fi network, and any
					// other value, including an empty one, accepts any connected active network;
					// without a sync, or when Connection.isConnected is false, the server gets
					// syncIgnored.
					ConnectivityManager conManager = (ConnectivityManager) connection.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					boolean online = networkInfo != null && networkInfo.isConnected();
					if (!bgSync.equals("off"))
					{
						if (!bgSync.equals("wifi"))
						{
							networkInfo = conManager.getActiveNetworkInfo();
							online = networkInfo != null && networkInfo.isConnected();
						}
					} else
					{
						online = false;
					}
					if (online && Connection.isConnected())
					{
						Connection.syncThread.startSync(connection, true);
					} else
					{
						Connection.runCommand("syncIgnored");
					}
					break;
				} else
				{
					// With the message list open, only userList is handled, and every other
					// command stops here before the chat check.
					DMessage instance = Connection.messages;
					if (instance != null)
					{
						if (msg.equals("userList"))
						{
							// The data is "word array", and the first word is skipped; on a parse
							// error, the error is reported and the list is still refreshed.
							if ((i = data.indexOf(' ')) <= 0)
							{
								break;
							}
							if (data.length() <= i + 1)
							{
								break; // no string following cmd
							}
							data = data.substring(i + 1);
							try
							{
								JSONArray array = new JSONArray(data);
								instance.users = new DMessage.UserEntry[array.length()];
								for (int k = 0; k < array.length(); k++)
								{
									JSONObject user = array.getJSONObject(k);
									// A missing online or newMsg value counts as 0.
									instance.users[k] = new DMessage.UserEntry(user.getString("name"), user.optInt("online", 0),
											user.optInt("newMsg", 0));
								}
							} catch (Exception e)
							{
								AppHelper.reportError(instance, e);
							}
							instance.refreshUserList();
						}
						break;
					}
					Chat chat = Connection.chat;
					if (chat != null)
					{
						// The history data must start with the chat's user name and a space;
						// history for any other user is ignored.
						if (msg.equals("history"))
						{
							if (!data.startsWith(chat.userName + " "))
							{
								break;
							}
							data = data.substring(chat.userName.length() + 1);
							try
							{
								JSONArray array = new JSONArray(data);
								// clear unless the history continues after the last shown message
								if (chat.messages.size() > 0 && array.length() > 0)
								{
									// With a last shown id of 10, an array starting at id 11 is
									// appended, while one starting at 10 or below replaces the
									// list; an empty list or empty array also clears it first.
									if (chat.messages.get(chat.messages.size() - 1).messageId >= array.getJSONObject(0).getInt("id"))
									{
										chat.messages.clear();
									}
								} else
								{
									chat.messages.clear();
								}
								for (int k = 0; k < array.length(); k++)
								{
									chat.addMessage(array.getJSONObject(k));
								}
							} catch (Exception e1)
							{
								AppHelper.reportError(chat, e1);
							}
							((BaseAdapter) chat.getListAdapter()).notifyDataSetChanged();
							chat.getListView().setSelection(chat.messages.size() - 1);
							// When no messages remain, the list view is shown and the empty view
							// hidden.
							if (chat.messages.size() == 0)
							{
								chat.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
								chat.findViewById(android.R.id.empty).setVisibility(View.GONE);
							}
						} else if (msg.equals("userList"))
						{
							// onlineLevel is reset first, so a user absent from the array ends at
							// 0; a line without an array leaves it at 0 and skips updateActionBar.
							chat.onlineLevel = 0;
							if ((i = data.indexOf(' ')) <= 0)
							{
								break;
							}
							if (data.length() <= i + 1)
							{
								break; // no string following cmd
							}
							data = data.substring(i + 1);
							try
							{
								JSONArray array = new JSONArray(data);
								for (int k = 0; k < array.length(); k++)
								{
									JSONObject user = array.getJSONObject(k);
									if (user.getString("name").equals(chat.userName))
									{
										chat.onlineLevel = user.optInt("online", 0);
									}
								}
							} catch (Exception e)
							{
								AppHelper.reportError(chat, e);
							}
							chat.updateActionBar();
						}
						break;
					}
					// With neither screen open, these commands are dropped.
					break;
				}
				toast.show();
			}
			return;
		}
		}
	}
}
