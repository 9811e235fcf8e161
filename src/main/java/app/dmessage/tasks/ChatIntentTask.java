package app.dmessage.tasks;

import android.content.Intent;

import com.meltanix.dmessage2.Chat;

import storage.FileStorage;

/**
 * hands a request code and its intent to FileStorage for the given chat
 */
public final class ChatIntentTask implements Runnable
{
	public final Chat chat;
	public final int requestCode;
	public final Intent intent;

	public ChatIntentTask(Chat chat, int requestCode, Intent intent)
	{
		this.chat = chat;
		this.requestCode = requestCode;
		this.intent = intent;
	}

	/**
	 * Passes the values captured at construction unchanged to FileStorage.handleResult.
	 */
	@Override
	public final void run()
	{
		Chat chat = this.chat;
		int requestCode = this.requestCode;
		Intent intent = this.intent;
		final int item = Chat.UNSET;
		FileStorage.handleResult(chat, requestCode, intent);
	}
}
