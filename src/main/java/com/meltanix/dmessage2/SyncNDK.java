/*
 * Groups static native methods whose bodies live in native code; this class loads no library
 * itself, so one providing them must already be loaded before the first call.
 */
package com.meltanix.dmessage2;

public class SyncNDK {
    public static native void notesOpenDB();
    public static native void notesCloseDB();
    public static native void filesUpdateSync();
    public static native void setPaths(String noteRootPath, String fileRootPath);
    public static native void notesUpdateSync();
    public static native String getFilesHash();
    public static native String getNotesHash();
    public static native String procFilesJSON(String json);
    public static native String procNotesJSON(String json);
    public static native String formatSize(long size);
    public static native void noteSave(String data);
    public static native String noteLoad(String noteId);
    public static native void noteDel(String noteId);
}
