package com.meltanix.dmessage2;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * procFilesJSON / procNotesJSON: which way each item goes (README). Items are written "<name><content>": "42" is item 4
 * with content 2, "4-" deletes item 4 here.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
	final String dir = Environment.getExternalStorageDirectory() + "/";
	boolean files;

	static String note(String id, String v) {
		return "{\"id\":\"" + id + "\",\"kdnr\":\"\",\"znr\":\"\",\"notes\":\"" + v + "\",\"items\":[]}";
	}

	void local(String items) throws Exception {
		for (String t : items.split(" ")) {
			String name = t.substring(0, t.length() - 1), v = t.substring(t.length() - 1);
			if (files && v.equals("-"))
				new File(dir + "files/" + name).delete();
			else if (files)
				Files.write(new File(dir + "files/" + name).toPath(), v.getBytes());
			else if (v.equals("-"))
				SyncNDK.noteDel(name);
			else
				SyncNDK.noteSave(note(name, v));
		}
	}

	/** The result for this server listing, without quotes. */
	String proc(String items) throws Exception {
		StringBuilder s = new StringBuilder("[");
		for (String t : items.split(" ")) {
			String name = t.substring(0, t.length() - 1), v = t.substring(t.length() - 1);
			byte[] md5 = MessageDigest.getInstance("MD5").digest((files ? v : note(name, v)).getBytes());
			s.append(s.length() > 1 ? "," : "").append(String.format("{\"%s\":\"%s\",\"md5\":\"%032x\"}", files ? "name" : "id", name,
					new BigInteger(1, md5)));
		}
		s.append(']');
		return (files ? SyncNDK.procFilesJSON(s.toString()) : SyncNDK.procNotesJSON(s.toString())).replace("\"", "");
	}

	void updateSync() {
		if (files)
			SyncNDK.filesUpdateSync();
		else
			SyncNDK.notesUpdateSync();
	}

	@Test
	public void threeWay() throws Exception {
		Class.forName(Connection.class.getName()); // loads the library
		SyncNDK.setPaths(dir + "notes", dir + "files");
		new File(dir + "files").mkdirs();
		for (boolean f : new boolean[] {true, false}) {
			files = f;
			local("11 21 31 41 91");
			assertEquals("{arrDelOnServer:[],arrDel:[],arrGet:[],arrPut:[9]}", proc("11 21 31 41"));
			updateSync();
			local("1- 42 71");
			// 1 deleted here, 2 there, 3 changed there, 4 on both sides, 5 new there, 7 new here, 9 sent but not seen
			// there; names outside the root are refused
			assertEquals("{arrDelOnServer:[1],arrDel:[2],arrGet:[3,4,5],arrPut:[7,9]}", proc("11 32 43 51 ../81 /81 5/../../81"));
			local("2- 32 43 51");
			updateSync();
			assertEquals("{arrDelOnServer:[],arrDel:[],arrGet:[],arrPut:[]}", proc("32 43 51 71 91"));
		}
	}
}
