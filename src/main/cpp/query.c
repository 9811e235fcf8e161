/* com.meltanix.shared.Query: questions, the answers of one row in memory, answer history. */
#include "dmsg.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <cjson/cJSON.h>

typedef struct { sqlite3_int64 query_id, question_id; char *value; } qvalue;

/* the answers loaded by loadQValues and changed by setQValue; guarded by g_db_lock */
static qvalue *g_qv;
static size_t g_qn, g_qcap;

static qvalue *qv_find(sqlite3_int64 query_id, sqlite3_int64 question_id)
{
    for (size_t i = 0; i < g_qn; i++)
        if (g_qv[i].query_id == query_id && g_qv[i].question_id == question_id)
            return &g_qv[i];
    return NULL;
}

static void qv_set(sqlite3_int64 query_id, sqlite3_int64 question_id, const char *value)
{
    qvalue *q = qv_find(query_id, question_id);
    if (!q) {
        if (g_qn == g_qcap) {
            g_qcap = g_qcap ? g_qcap * 2 : 16;
            qvalue *v = realloc(g_qv, g_qcap * sizeof(qvalue));
            if (!v)
                abort();
            g_qv = v;
        }
        q = &g_qv[g_qn++];
        q->query_id = query_id;
        q->question_id = question_id;
        q->value = NULL;
    }
    free(q->value);
    q->value = xstrdup(value);
}

static jstring json_result(JNIEnv *env, cJSON *o)
{
    char *s = cJSON_PrintUnformatted(o);
    cJSON_Delete(o);
    jstring r = utf8_jstr(env, s);
    cJSON_free(s);
    return r;
}

static void throw_no_db(JNIEnv *env)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "Notes database not available");
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Query_listQuestions(JNIEnv *env, jclass cls, jint queryId)
{
    int own;
    sqlite3 *db = db_begin(&own);
    if (!db) {
        db_end(own);
        throw_no_db(env);
        return NULL;
    }
    cJSON *arr = cJSON_CreateArray();
    sqlite3_stmt *st = db_prepare(db, "SELECT id, type, title, items FROM questions WHERE query_id = ? ORDER BY id",
                                  "i", (sqlite3_int64)queryId);
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        cJSON *o = cJSON_CreateObject();
        const char *title = (const char *)sqlite3_column_text(st, 2);
        const char *items = (const char *)sqlite3_column_text(st, 3);
        cJSON_AddNumberToObject(o, "id", (double)sqlite3_column_int64(st, 0));
        cJSON_AddNumberToObject(o, "type", sqlite3_column_int(st, 1));
        cJSON_AddStringToObject(o, "title", title ? title : "");
        cJSON_AddStringToObject(o, "items", items ? items : "");
        cJSON_AddItemToArray(arr, o);
    }
    sqlite3_finalize(st);
    db_end(own);
    return json_result(env, arr);
}

JNIEXPORT void JNICALL Java_com_meltanix_shared_Query_loadQValues(JNIEnv *env, jclass cls, jint rowId)
{
    int own;
    sqlite3 *db = db_begin(&own);
    for (size_t i = 0; i < g_qn; i++)
        free(g_qv[i].value);
    g_qn = 0;
    sqlite3_stmt *st = db ? db_prepare(db, "SELECT query_id, question_id, value FROM answers WHERE row_id = ?",
                                       "i", (sqlite3_int64)rowId) : NULL;
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        const char *v = (const char *)sqlite3_column_text(st, 2);
        qv_set(sqlite3_column_int64(st, 0), sqlite3_column_int64(st, 1), v ? v : "");
    }
    sqlite3_finalize(st);
    db_end(own);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Query_getQValue(JNIEnv *env, jclass cls, jint queryId, jint questionId)
{
    pthread_mutex_lock(&g_db_lock);
    qvalue *q = qv_find(queryId, questionId);
    char *v = xstrdup(q ? q->value : "");
    pthread_mutex_unlock(&g_db_lock);
    jstring r = utf8_jstr(env, v);
    free(v);
    return r;
}

JNIEXPORT void JNICALL Java_com_meltanix_shared_Query_setQValue(JNIEnv *env, jclass cls, jint queryId, jint questionId, jstring value)
{
    char *v = jstr_utf8(env, value);
    pthread_mutex_lock(&g_db_lock);
    qv_set(queryId, questionId, v);
    pthread_mutex_unlock(&g_db_lock);
    free(v);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Query_saveQValues(JNIEnv *env, jclass cls, jint rowId)
{
    char msg[256];
    int own;
    sqlite3 *db = db_begin(&own);
    if (!db) {
        snprintf(msg, sizeof msg, "Notes database not available");
    } else {
        int rc = sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
        for (size_t i = 0; rc == SQLITE_OK && i < g_qn; i++)
            rc = db_exec(db, "INSERT OR REPLACE INTO answers(row_id, query_id, question_id, value) VALUES(?, ?, ?, ?)",
                         "iiit", (sqlite3_int64)rowId, g_qv[i].query_id, g_qv[i].question_id, g_qv[i].value);
        if (rc == SQLITE_OK)
            rc = sqlite3_exec(db, "COMMIT", NULL, NULL, NULL);
        if (rc == SQLITE_OK) {
            snprintf(msg, sizeof msg, "Saved %zu answer%s", g_qn, g_qn == 1 ? "" : "s");
        } else {
            snprintf(msg, sizeof msg, "Answers not saved: %s", sqlite3_errmsg(db));
            sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL);
        }
    }
    db_end(own);
    return utf8_jstr(env, msg);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_Query_getQueryHistory(JNIEnv *env, jclass cls, jint queryId, jint questionId)
{
    int own;
    sqlite3 *db = db_begin(&own);
    if (!db) {
        db_end(own);
        throw_no_db(env);
        return NULL;
    }
    cJSON *arr = cJSON_CreateArray();
    sqlite3_stmt *st = db_prepare(db,
        "SELECT value FROM answers WHERE query_id = ? AND question_id = ? AND value IS NOT NULL AND value <> ''"
        " GROUP BY value ORDER BY MAX(row_id) DESC, value", "ii", (sqlite3_int64)queryId, (sqlite3_int64)questionId);
    while (st && sqlite3_step(st) == SQLITE_ROW)
        cJSON_AddItemToArray(arr, cJSON_CreateString((const char *)sqlite3_column_text(st, 0)));
    sqlite3_finalize(st);
    db_end(own);
    return json_result(env, arr);
}
