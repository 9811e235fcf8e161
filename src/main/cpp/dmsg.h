/* Private header of libdMessage: helpers shared by the .c files of this folder. */
#ifndef DMSG_H
#define DMSG_H

#include <jni.h>
#include <stddef.h>
#include <pthread.h>
#include <sqlite3.h>

/* memory and strings (util.c) */
void *xmalloc(size_t n);
char *xstrdup(const char *s);
char *xconcat(const char *a, const char *b);
char *jstr_utf8(JNIEnv *env, jstring s);          /* real UTF-8, malloc'd, "" for null */
jstring utf8_jstr(JNIEnv *env, const char *s);    /* from real UTF-8 */
void hex_encode(const unsigned char *in, size_t n, char *out); /* out: 2n+1 chars */
void md5_hex(const void *data, size_t n, char out[33]);
void sha256_hex(const void *data, size_t n, char out[65]);
int mkdirs(const char *path);                     /* like mkdir -p; 0 when it exists now */

/* key/md5 lists and the three-way rule of the README (sync.c) */
typedef struct { char *key; char *md5; int confirmed; } entry;
typedef struct { entry *v; size_t n, cap; } elist;
typedef struct { int valid; elist server, put; } pending; /* what *UpdateSync needs */

void elist_add(elist *l, const char *key, const char *md5, int confirmed);
void elist_sort(elist *l);
entry *elist_find(const elist *l, const char *key); /* list must be sorted */
void elist_free(elist *l);
void elist_hash(const elist *l, char out[65]);      /* SHA-256 of key\tmd5\n lines */
void pending_clear(pending *p);
/* L, S, B sorted. Stores S and arrPut in p and returns the result JSON text (malloc'd). */
char *sync_compare(const elist *L, elist *S, const elist *B, pending *p);
char *sync_empty_result(void);
/* New base: local keys equal to the server md5 seen (confirmed), others in arrPut (unconfirmed). */
void sync_new_base(const elist *L, const pending *p, elist *base);
struct cJSON;
char *json_text(struct cJSON *o);                   /* compact text (malloc'd); frees o */

/* notes database (notes.c) */
extern pthread_mutex_t g_db_lock;
extern char *g_note_root;           /* set by setPaths (files.c) */
void db_close_locked(void);
sqlite3 *db_begin(int *opened_here); /* locks, opens when needed; NULL when it can't (still locked) */
void db_end(int opened_here);        /* closes what db_begin opened, unlocks */
/* Prepared statement with parameters bound: types "i" = sqlite3_int64, "t" = const char *. */
sqlite3_stmt *db_prepare(sqlite3 *db, const char *sql, const char *types, ...);
int db_exec(sqlite3 *db, const char *sql, const char *types, ...); /* SQLITE_OK or the error */

#endif
