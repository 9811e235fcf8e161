package app.dmessage.tasks;

import android.content.Intent;

import com.meltanix.dmessage2.Chat;

import storage.FileStorage;

/**
 * hands a result code and its intent to FileStorage for the given chat
 */
public final class ChatIntentTask implements Runnable
{
	public final Chat chat;
	public final int resultCode;
	public final Intent intent;

	public ChatIntentTask(Chat chat, int resultCode, Intent intent)
	{
		this.chat = chat;
		this.resultCode = resultCode;
		this.intent = intent;
	}

	/**
	 * Passes the values captured at construction unchanged to FileStorage.handleResult.
	 */
	@Override
	public final void run()
	{
		FileStorage.handleResult(chat, resultCode, intent);
	}
}
