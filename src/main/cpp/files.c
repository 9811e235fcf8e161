/* SyncNDK: paths, file tree hash and three-way file sync, formatSize. */
#include "dmsg.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <cjson/cJSON.h>
#include <openssl/evp.h>

#define STATE_FILE ".dmsync"

static pthread_mutex_t g_files_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_file_root;   /* ends with '/', NULL until setPaths */
static pending g_files_pending;
char *g_note_root;          /* ends with '/'; guarded by g_db_lock, used by notes.c */

static char *with_slash(const char *p)
{
    size_t n = strlen(p);
    if (n == 0)
        return NULL;
    return p[n - 1] == '/' ? xstrdup(p) : xconcat(p, "/");
}

JNIEXPORT void JNICALL Java_com_meltanix_dmessage2_SyncNDK_setPaths(JNIEnv *env, jclass cls, jstring notes, jstring files)
{
    char *n = jstr_utf8(env, notes), *f = jstr_utf8(env, files);
    pthread_mutex_lock(&g_db_lock);
    char *nr = with_slash(n);
    if (!g_note_root || !nr || strcmp(g_note_root, nr) != 0)
        db_close_locked();
    free(g_note_root);
    g_note_root = nr;
    pthread_mutex_unlock(&g_db_lock);

    pthread_mutex_lock(&g_files_lock);
    free(g_file_root);
    g_file_root = with_slash(f);
    pending_clear(&g_files_pending);
    pthread_mutex_unlock(&g_files_lock);
    free(n);
    free(f);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_SyncNDK_formatSize(JNIEnv *env, jclass cls, jlong size)
{
    static const char *units[] = { "KB", "MB", "GB", "TB" };
    char buf[64];
    if (size < 1024) {
        snprintf(buf, sizeof buf, "%lld B", (long long)size);
    } else {
        double v = (double)size / 1024;
        int u = 0;
        while (v * 10 + 0.5 >= 10240 && u < 3) { /* by the rounded value: 1048575 is 1.0 MB */
            v /= 1024;
            u++;
        }
        long long tenths = (long long)(v * 10 + 0.5); /* no printf %f: its decimal point follows the locale */
        snprintf(buf, sizeof buf, "%lld.%lld %s", tenths / 10, tenths % 10, units[u]);
    }
    return (*env)->NewStringUTF(env, buf);
}

static int file_md5(const char *path, char out[33])
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return -1;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char buf[65536], md[16];
    unsigned int len = 0;
    size_t n;
    EVP_DigestInit_ex(ctx, EVP_md5(), NULL);
    while ((n = fread(buf, 1, sizeof buf, f)) > 0)
        EVP_DigestUpdate(ctx, buf, n);
    int err = ferror(f);
    fclose(f);
    EVP_DigestFinal_ex(ctx, md, &len);
    EVP_MD_CTX_free(ctx);
    hex_encode(md, len, out);
    return err ? -1 : 0;
}

/* Regular files below root+rel (rel "" or "dir/sub"), names relative to root. */
static void scan_dir(const char *root, const char *rel, elist *out)
{
    char *dir = xconcat(root, rel);
    DIR *d = opendir(dir);
    free(dir);
    if (!d)
        return;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
            continue;
        if (!*rel && !strcmp(e->d_name, STATE_FILE))
            continue;
        char *name = *rel ? xconcat(rel, "/") : xstrdup("");
        char *tmp = xconcat(name, e->d_name);
        free(name);
        name = tmp;
        char *path = xconcat(root, name);
        struct stat st;
        char md5[33];
        if (lstat(path, &st) == 0) {
            if (S_ISDIR(st.st_mode))
                scan_dir(root, name, out);
            else if (S_ISREG(st.st_mode) && file_md5(path, md5) == 0)
                elist_add(out, name, md5, 0);
        }
        free(path);
        free(name);
    }
    closedir(d);
}

static void scan_local(elist *out)
{
    mkdirs(g_file_root);
    scan_dir(g_file_root, "", out);
    elist_sort(out);
}

/* the README: not absolute, not empty, no empty, "." or ".." segment. The state file is ours. */
static int valid_name(const char *name)
{
    if (!*name || !strcmp(name, STATE_FILE))
        return 0;
    const char *s = name;
    for (;;) {
        const char *e = strchr(s, '/');
        size_t n = e ? (size_t)(e - s) : strlen(s);
        if (n == 0 || (n == 1 && s[0] == '.') || (n == 2 && s[0] == '.' && s[1] == '.'))
            return 0;
        if (!e)
            return 1;
        s = e + 1;
    }
}

static void load_base(elist *base)
{
    char *path = xconcat(g_file_root, STATE_FILE);
    FILE *f = fopen(path, "rb");
    free(path);
    if (!f)
        return;
    size_t cap = 4096, n = 0, r;
    char *buf = xmalloc(cap);
    while ((r = fread(buf + n, 1, cap - n - 1, f)) > 0) {
        n += r;
        if (n + 1 == cap) {
            cap *= 2;
            char *b = realloc(buf, cap);
            if (!b)
                abort();
            buf = b;
        }
    }
    fclose(f);
    buf[n] = 0;
    cJSON *arr = cJSON_Parse(buf);
    free(buf);
    cJSON *it, *list = cJSON_IsArray(arr) ? arr : NULL;
    cJSON_ArrayForEach(it, list) {
        const char *name = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(it, "name"));
        const char *md5 = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(it, "md5"));
        if (name && md5)
            elist_add(base, name, md5, cJSON_IsTrue(cJSON_GetObjectItemCaseSensitive(it, "confirmed")));
    }
    cJSON_Delete(arr);
    elist_sort(base);
}

static void save_base(const elist *base)
{
    cJSON *arr = cJSON_CreateArray();
    for (size_t i = 0; i < base->n; i++) {
        cJSON *o = cJSON_CreateObject();
        cJSON_AddStringToObject(o, "name", base->v[i].key);
        cJSON_AddStringToObject(o, "md5", base->v[i].md5);
        cJSON_AddBoolToObject(o, "confirmed", base->v[i].confirmed);
        cJSON_AddItemToArray(arr, o);
    }
    char *text = cJSON_PrintUnformatted(arr);
    cJSON_Delete(arr);
    char *path = xconcat(g_file_root, STATE_FILE);
    FILE *f = fopen(path, "wb");
    if (f) {
        fputs(text, f);
        fclose(f);
    }
    free(path);
    cJSON_free(text);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_SyncNDK_getFilesHash(JNIEnv *env, jclass cls)
{
    char hash[65] = "";
    pthread_mutex_lock(&g_files_lock);
    if (g_file_root) {
        elist local = { 0 };
        scan_local(&local);
        elist_hash(&local, hash);
        elist_free(&local);
    }
    pthread_mutex_unlock(&g_files_lock);
    return (*env)->NewStringUTF(env, hash);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_SyncNDK_procFilesJSON(JNIEnv *env, jclass cls, jstring json)
{
    char *text = jstr_utf8(env, json), *result;
    pthread_mutex_lock(&g_files_lock);
    cJSON *arr = cJSON_Parse(text);
    if (!g_file_root || !cJSON_IsArray(arr)) {
        /* no answer from the server: change nothing, and keep the base */
        pending_clear(&g_files_pending);
        result = sync_empty_result();
    } else {
        elist local = { 0 }, server = { 0 }, base = { 0 };
        cJSON *it;
        cJSON_ArrayForEach(it, arr) {
            const char *name = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(it, "name"));
            const char *md5 = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(it, "md5"));
            if (name && md5 && valid_name(name))
                elist_add(&server, name, md5, 0);
        }
        elist_sort(&server);
        scan_local(&local);
        load_base(&base);
        result = sync_compare(&local, &server, &base, &g_files_pending);
        elist_free(&local);
        elist_free(&server);
        elist_free(&base);
    }
    pthread_mutex_unlock(&g_files_lock);
    cJSON_Delete(arr);
    free(text);
    jstring r = utf8_jstr(env, result);
    free(result);
    return r;
}

JNIEXPORT void JNICALL Java_com_meltanix_dmessage2_SyncNDK_filesUpdateSync(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g_files_lock);
    if (g_file_root && g_files_pending.valid) {
        elist local = { 0 }, base = { 0 };
        scan_local(&local);
        sync_new_base(&local, &g_files_pending, &base);
        save_base(&base);
        elist_free(&local);
        elist_free(&base);
    }
    pending_clear(&g_files_pending);
    pthread_mutex_unlock(&g_files_lock);
}
