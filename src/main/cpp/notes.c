/* Notes database: open/close, note sync (SyncNDK) and the Note activity's natives. */
#include "dmsg.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <cjson/cJSON.h>

pthread_mutex_t g_db_lock = PTHREAD_MUTEX_INITIALIZER;
static sqlite3 *g_db;
static pending g_notes_pending;

/* note_data keeps the text noteSave got, so noteLoad can give it back byte for byte. */
static const char SCHEMA[] =
    "CREATE TABLE IF NOT EXISTS notes(id INTEGER PRIMARY KEY, kdnr TEXT, znr TEXT, notes TEXT, items TEXT);"
    "CREATE TABLE IF NOT EXISTS note_data(id INTEGER PRIMARY KEY, data TEXT);"
    "CREATE TABLE IF NOT EXISTS notes_base(id TEXT PRIMARY KEY, md5 TEXT NOT NULL, confirmed INTEGER NOT NULL);"
    "CREATE TABLE IF NOT EXISTS questions(id INTEGER PRIMARY KEY, query_id INTEGER, type INTEGER, title TEXT, items TEXT);"
    "CREATE TABLE IF NOT EXISTS answers(row_id INTEGER, query_id INTEGER, question_id INTEGER, value TEXT,"
    " PRIMARY KEY(row_id, query_id, question_id));";

#define NOTE_SELECT \
    "SELECT n.id, n.kdnr, n.znr, n.notes, n.items, d.data FROM notes n LEFT JOIN note_data d ON d.id = n.id"

static sqlite3 *db_open_locked(void)
{
    if (g_db || !g_note_root || mkdirs(g_note_root) != 0)
        return g_db;
    char *path = xconcat(g_note_root, "notes.db");
    sqlite3 *db = NULL;
    int rc = sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
    free(path);
    if (rc == SQLITE_OK) {
        sqlite3_busy_timeout(db, 5000);
        rc = sqlite3_exec(db, SCHEMA, NULL, NULL, NULL);
    }
    if (rc != SQLITE_OK) {
        sqlite3_close(db);
        return NULL;
    }
    return g_db = db;
}

void db_close_locked(void)
{
    if (g_db)
        sqlite3_close(g_db);
    g_db = NULL;
}

sqlite3 *db_begin(int *opened_here)
{
    pthread_mutex_lock(&g_db_lock);
    *opened_here = !g_db;
    sqlite3 *db = db_open_locked();
    if (!db)
        *opened_here = 0;
    return db;
}

void db_end(int opened_here)
{
    if (opened_here)
        db_close_locked();
    pthread_mutex_unlock(&g_db_lock);
}

static sqlite3_stmt *db_vprepare(sqlite3 *db, const char *sql, const char *types, va_list ap)
{
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK)
        return NULL;
    for (int i = 0; types[i]; i++) {
        if (types[i] == 'i')
            sqlite3_bind_int64(st, i + 1, va_arg(ap, sqlite3_int64));
        else
            sqlite3_bind_text(st, i + 1, va_arg(ap, const char *), -1, SQLITE_TRANSIENT);
    }
    return st;
}

sqlite3_stmt *db_prepare(sqlite3 *db, const char *sql, const char *types, ...)
{
    va_list ap;
    va_start(ap, types);
    sqlite3_stmt *st = db_vprepare(db, sql, types, ap);
    va_end(ap);
    return st;
}

int db_exec(sqlite3 *db, const char *sql, const char *types, ...)
{
    va_list ap;
    va_start(ap, types);
    sqlite3_stmt *st = db_vprepare(db, sql, types, ap);
    va_end(ap);
    if (!st)
        return sqlite3_errcode(db) != SQLITE_OK ? sqlite3_errcode(db) : SQLITE_ERROR;
    int rc = sqlite3_step(st);
    sqlite3_finalize(st);
    return rc == SQLITE_DONE || rc == SQLITE_ROW ? SQLITE_OK : rc;
}

static const char *col(sqlite3_stmt *st, int i)
{
    const char *s = (const char *)sqlite3_column_text(st, i);
    return s ? s : "";
}

/* JSON array from the items column; anything else gives []. */
static cJSON *items_array(const char *items)
{
    cJSON *a = cJSON_Parse(items);
    if (cJSON_IsArray(a))
        return a;
    cJSON_Delete(a);
    return cJSON_CreateArray();
}

/* A note id as the notes table stores it: the decimal text of an integer, nothing else. */
static int valid_id(const char *s, sqlite3_int64 *out)
{
    char buf[32];
    char *end;
    if (strlen(s) > 19)
        return 0;
    long long v = strtoll(s, &end, 10);
    snprintf(buf, sizeof buf, "%lld", v);
    if (*end || strcmp(buf, s) != 0)
        return 0;
    *out = v;
    return 1;
}

/* Compact note data, keys in the order of the README. */
static char *note_json(const char *id, const char *kdnr, const char *znr, const char *notes, const char *items)
{
    cJSON *o = cJSON_CreateObject();
    cJSON_AddStringToObject(o, "id", id);
    cJSON_AddStringToObject(o, "kdnr", kdnr);
    cJSON_AddStringToObject(o, "znr", znr);
    cJSON_AddStringToObject(o, "notes", notes);
    cJSON_AddItemToObject(o, "items", items_array(items));
    return json_text(o);
}

typedef struct { char *id, *kdnr, *znr, *notes, *items; sqlite3_int64 rowid; } note_t;

static char *str_field(cJSON *o, const char *name)
{
    const char *s = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(o, name));
    return xstrdup(s ? s : "");
}

static int note_parse(const char *data, note_t *n)
{
    cJSON *o = cJSON_Parse(data);
    const char *id = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(o, "id"));
    if (!cJSON_IsObject(o) || !id || !valid_id(id, &n->rowid)) {
        cJSON_Delete(o);
        return -1;
    }
    n->id = xstrdup(id);
    n->kdnr = str_field(o, "kdnr");
    n->znr = str_field(o, "znr");
    n->notes = str_field(o, "notes");
    cJSON *items = cJSON_GetObjectItemCaseSensitive(o, "items");
    n->items = cJSON_IsArray(items) ? json_text(cJSON_Duplicate(items, 1)) : xstrdup("[]");
    cJSON_Delete(o);
    return 0;
}

static void note_free(note_t *n)
{
    free(n->id);
    free(n->kdnr);
    free(n->znr);
    free(n->notes);
    free(n->items);
}

/* Data text of a NOTE_SELECT row: the stored text while it still says what the columns say. */
static char *row_text(sqlite3_stmt *st)
{
    char id[32];
    snprintf(id, sizeof id, "%lld", (long long)sqlite3_column_int64(st, 0));
    char *text = note_json(id, col(st, 1), col(st, 2), col(st, 3), col(st, 4));
    const char *raw = (const char *)sqlite3_column_text(st, 5);
    note_t n;
    if (raw && note_parse(raw, &n) == 0) {
        char *again = note_json(n.id, n.kdnr, n.znr, n.notes, n.items);
        if (strcmp(again, text) == 0) {
            free(text);
            text = xstrdup(raw);
        }
        free(again);
        note_free(&n);
    }
    return text;
}

static void local_notes(sqlite3 *db, elist *out)
{
    sqlite3_stmt *st = db_prepare(db, NOTE_SELECT, "");
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        char md5[33], id[32];
        char *text = row_text(st);
        md5_hex(text, strlen(text), md5);
        snprintf(id, sizeof id, "%lld", (long long)sqlite3_column_int64(st, 0));
        elist_add(out, id, md5, 0);
        free(text);
    }
    sqlite3_finalize(st);
    elist_sort(out);
}

JNIEXPORT void JNICALL Java_com_meltanix_dmessage2_SyncNDK_notesOpenDB(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_db_lock);
    db_open_locked();
    pthread_mutex_unlock(&g_db_lock);
}

JNIEXPORT void JNICALL Java_com_meltanix_dmessage2_SyncNDK_notesCloseDB(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_db_lock);
    db_close_locked();
    pthread_mutex_unlock(&g_db_lock);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_SyncNDK_getNotesHash(JNIEnv *env, jclass cls)
{
    char hash[65] = "";
    int own;
    sqlite3 *db = db_begin(&own);
    if (db) {
        elist local = { 0 };
        local_notes(db, &local);
        elist_hash(&local, hash);
        elist_free(&local);
    }
    db_end(own);
    return (*env)->NewStringUTF(env, hash);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_SyncNDK_procNotesJSON(JNIEnv *env, jclass cls, jstring json)
{
    char *text = jstr_utf8(env, json), *result;
    cJSON *arr = cJSON_Parse(text);
    int own;
    sqlite3 *db = db_begin(&own);
    if (!db || !cJSON_IsArray(arr)) {
        /* no answer from the server: change nothing, and keep the base */
        pending_clear(&g_notes_pending);
        result = sync_empty_result();
    } else {
        elist local = { 0 }, server = { 0 }, base = { 0 };
        cJSON *it;
        sqlite3_int64 v;
        cJSON_ArrayForEach(it, arr) {
            const char *id = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(it, "id"));
            const char *md5 = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(it, "md5"));
            if (id && md5 && valid_id(id, &v))
                elist_add(&server, id, md5, 0);
        }
        elist_sort(&server);
        local_notes(db, &local);
        sqlite3_stmt *st = db_prepare(db, "SELECT id, md5, confirmed FROM notes_base", "");
        while (st && sqlite3_step(st) == SQLITE_ROW)
            elist_add(&base, col(st, 0), col(st, 1), sqlite3_column_int(st, 2) != 0);
        sqlite3_finalize(st);
        elist_sort(&base);
        result = sync_compare(&local, &server, &base, &g_notes_pending);
        elist_free(&local);
        elist_free(&server);
        elist_free(&base);
    }
    db_end(own);
    cJSON_Delete(arr);
    free(text);
    jstring r = utf8_jstr(env, result);
    free(result);
    return r;
}

JNIEXPORT void JNICALL Java_com_meltanix_dmessage2_SyncNDK_notesUpdateSync(JNIEnv *env, jclass cls)
{
    int own;
    sqlite3 *db = db_begin(&own);
    if (db && g_notes_pending.valid) {
        elist local = { 0 }, base = { 0 };
        local_notes(db, &local);
        sync_new_base(&local, &g_notes_pending, &base);
        int rc = sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
        if (rc == SQLITE_OK)
            rc = db_exec(db, "DELETE FROM notes_base", "");
        for (size_t i = 0; rc == SQLITE_OK && i < base.n; i++)
            rc = db_exec(db, "INSERT INTO notes_base(id, md5, confirmed) VALUES(?, ?, ?)", "tti",
                         base.v[i].key, base.v[i].md5, (sqlite3_int64)base.v[i].confirmed);
        sqlite3_exec(db, rc == SQLITE_OK ? "COMMIT" : "ROLLBACK", NULL, NULL, NULL);
        elist_free(&local);
        elist_free(&base);
    }
    pending_clear(&g_notes_pending);
    db_end(own);
}

JNIEXPORT void JNICALL Java_com_meltanix_dmessage2_SyncNDK_noteSave(JNIEnv *env, jclass cls, jstring data)
{
    char *text = jstr_utf8(env, data);
    note_t n;
    if (note_parse(text, &n) == 0) {
        int own;
        sqlite3 *db = db_begin(&own);
        if (db) {
            int rc = sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
            if (rc == SQLITE_OK)
                rc = db_exec(db, "INSERT OR REPLACE INTO notes(id, kdnr, znr, notes, items) VALUES(?, ?, ?, ?, ?)",
                             "itttt", n.rowid, n.kdnr, n.znr, n.notes, n.items);
            if (rc == SQLITE_OK)
                rc = db_exec(db, "INSERT OR REPLACE INTO note_data(id, data) VALUES(?, ?)", "it", n.rowid, text);
            sqlite3_exec(db, rc == SQLITE_OK ? "COMMIT" : "ROLLBACK", NULL, NULL, NULL);
        }
        db_end(own);
        note_free(&n);
    }
    free(text);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_SyncNDK_noteLoad(JNIEnv *env, jclass cls, jstring noteId)
{
    char *id = jstr_utf8(env, noteId), *text = NULL;
    sqlite3_int64 v;
    if (valid_id(id, &v)) {
        int own;
        sqlite3 *db = db_begin(&own);
        sqlite3_stmt *st = db ? db_prepare(db, NOTE_SELECT " WHERE n.id = ?", "i", v) : NULL;
        if (st && sqlite3_step(st) == SQLITE_ROW)
            text = row_text(st);
        sqlite3_finalize(st);
        db_end(own);
    }
    jstring r = utf8_jstr(env, text ? text : "");
    free(text);
    free(id);
    return r;
}

JNIEXPORT void JNICALL Java_com_meltanix_dmessage2_SyncNDK_noteDel(JNIEnv *env, jclass cls, jstring noteId)
{
    char *id = jstr_utf8(env, noteId);
    sqlite3_int64 v;
    if (valid_id(id, &v)) {
        int own;
        sqlite3 *db = db_begin(&own);
        if (db) {
            db_exec(db, "DELETE FROM notes WHERE id = ?", "i", v);
            db_exec(db, "DELETE FROM note_data WHERE id = ?", "i", v);
        }
        db_end(own);
    }
    free(id);
}

/* com.meltanix.shared.Note */

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Note_loadNotes(JNIEnv *env, jclass cls, jint rowId)
{
    char msg[64], *text = NULL;
    int own;
    sqlite3 *db = db_begin(&own);
    sqlite3_stmt *st = db ? db_prepare(db, "SELECT kdnr, znr, notes, items FROM notes WHERE id = ?", "i",
                                       (sqlite3_int64)rowId) : NULL;
    if (st && sqlite3_step(st) == SQLITE_ROW) {
        cJSON *o = cJSON_CreateObject();
        cJSON_AddStringToObject(o, "notes", col(st, 2));
        cJSON_AddStringToObject(o, "kdnr", col(st, 0));
        cJSON_AddStringToObject(o, "znr", col(st, 1));
        cJSON_AddItemToObject(o, "items", items_array(col(st, 3)));
        text = json_text(o);
    }
    if (db)
        snprintf(msg, sizeof msg, "Note %d not found", (int)rowId);
    else
        snprintf(msg, sizeof msg, "Notes database not available");
    sqlite3_finalize(st);
    db_end(own);
    if (!text) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
        return NULL;
    }
    jstring r = utf8_jstr(env, text);
    free(text);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Note_saveNotes(JNIEnv *env, jclass cls, jint rowId, jstring str)
{
    char *text = jstr_utf8(env, str), msg[256] = "";
    int own;
    sqlite3 *db = db_begin(&own);
    if (!db) {
        snprintf(msg, sizeof msg, "Notes database not available");
    } else if (db_exec(db, "UPDATE notes SET notes = ? WHERE id = ?", "ti", text, (sqlite3_int64)rowId) != SQLITE_OK) {
        snprintf(msg, sizeof msg, "Note %d not saved: %s", (int)rowId, sqlite3_errmsg(db));
    } else if (sqlite3_changes(db) == 0) {
        snprintf(msg, sizeof msg, "Note %d not found", (int)rowId);
    }
    db_end(own);
    free(text);
    return utf8_jstr(env, msg);
}
