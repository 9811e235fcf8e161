package util;

import android.content.DialogInterface;

import com.meltanix.shared.Note;

/**
 * Note's Choose dialog: adds the chosen item to the note's text the way a scan result is added,
 * with ", " before it when text exists.
 */
public class ItemPickListener implements DialogInterface.OnClickListener {
	private final Note note;

	public ItemPickListener(Note note) {
		this.note = note;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (note.editor.getText().length() > 0) {
			note.editor.append(", ");
		}
		note.editor.append(note.items[which]);
	}
}
