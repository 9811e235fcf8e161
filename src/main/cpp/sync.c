/* Key/md5 lists and the three-way rule shared by file and note sync (the README). */
#include "dmsg.h"

#include <stdlib.h>
#include <string.h>
#include <cjson/cJSON.h>
#include <openssl/evp.h>

void elist_add(elist *l, const char *key, const char *md5, int confirmed)
{
    if (l->n == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 16;
        entry *v = realloc(l->v, l->cap * sizeof(entry));
        if (!v)
            abort();
        l->v = v;
    }
    l->v[l->n].key = xstrdup(key);
    l->v[l->n].md5 = xstrdup(md5);
    l->v[l->n].confirmed = confirmed;
    l->n++;
}

static int entry_cmp(const void *a, const void *b)
{
    return strcmp(((const entry *)a)->key, ((const entry *)b)->key);
}

void elist_sort(elist *l)
{
    if (l->n > 1)
        qsort(l->v, l->n, sizeof(entry), entry_cmp);
}

entry *elist_find(const elist *l, const char *key)
{
    entry k = { (char *)key, NULL, 0 };
    return l->n ? bsearch(&k, l->v, l->n, sizeof(entry), entry_cmp) : NULL;
}

void elist_free(elist *l)
{
    for (size_t i = 0; i < l->n; i++) {
        free(l->v[i].key);
        free(l->v[i].md5);
    }
    free(l->v);
    l->v = NULL;
    l->n = l->cap = 0;
}

void elist_hash(const elist *l, char out[65])
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned char buf[32];
    unsigned int len = 0;
    EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    for (size_t i = 0; i < l->n; i++) {
        EVP_DigestUpdate(ctx, l->v[i].key, strlen(l->v[i].key));
        EVP_DigestUpdate(ctx, "\t", 1);
        EVP_DigestUpdate(ctx, l->v[i].md5, strlen(l->v[i].md5));
        EVP_DigestUpdate(ctx, "\n", 1);
    }
    EVP_DigestFinal_ex(ctx, buf, &len);
    EVP_MD_CTX_free(ctx);
    hex_encode(buf, len, out);
}

void pending_clear(pending *p)
{
    elist_free(&p->server);
    elist_free(&p->put);
    p->valid = 0;
}

static int str_cmp(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

static int same(const entry *a, const entry *b)
{
    return a && b && strcmp(a->md5, b->md5) == 0;
}

static char *result_text(cJSON *arr[4])
{
    static const char *names[4] = { "arrDelOnServer", "arrDel", "arrGet", "arrPut" };
    cJSON *o = cJSON_CreateObject();
    for (int i = 0; i < 4; i++)
        cJSON_AddItemToObject(o, names[i], arr[i]);
    return json_text(o);
}

char *sync_empty_result(void)
{
    cJSON *arr[4] = { cJSON_CreateArray(), cJSON_CreateArray(), cJSON_CreateArray(), cJSON_CreateArray() };
    return result_text(arr);
}

char *sync_compare(const elist *L, elist *S, const elist *B, pending *p)
{
    size_t n = 0, total = L->n + S->n + B->n;
    const char **keys = xmalloc(total * sizeof(char *));
    for (size_t i = 0; i < L->n; i++) keys[n++] = L->v[i].key;
    for (size_t i = 0; i < S->n; i++) keys[n++] = S->v[i].key;
    for (size_t i = 0; i < B->n; i++) keys[n++] = B->v[i].key;
    if (n > 1)
        qsort(keys, n, sizeof(char *), str_cmp);

    cJSON *arr[4] = { cJSON_CreateArray(), cJSON_CreateArray(), cJSON_CreateArray(), cJSON_CreateArray() };
    pending_clear(p);
    for (size_t i = 0; i < n; i++) {
        if (i > 0 && strcmp(keys[i], keys[i - 1]) == 0)
            continue;
        const char *k = keys[i];
        entry *l = elist_find(L, k), *s = elist_find(S, k), *b = elist_find(B, k);
        if (b && !b->confirmed && !s)
            b = NULL; /* its upload may have failed: put it again */
        int which = -1;
        if (same(l, s))
            which = -1;
        else if (b && !l && same(s, b))
            which = 0; /* deleted here since the last sync */
        else if (b && !s && same(l, b))
            which = 1; /* deleted on the server since the last sync */
        else if (s && (!l || same(l, b) || !same(s, b)))
            which = 2; /* server wins a conflict */
        else if (l)
            which = 3;
        if (which >= 0)
            cJSON_AddItemToArray(arr[which], cJSON_CreateString(k));
        if (which == 3)
            elist_add(&p->put, k, l->md5, 0);
    }
    free(keys);
    /* keys were added in sorted order, so put stays sorted; take over S */
    p->server = *S;
    S->v = NULL;
    S->n = S->cap = 0;
    p->valid = 1;
    return result_text(arr);
}

void sync_new_base(const elist *L, const pending *p, elist *base)
{
    for (size_t i = 0; i < L->n; i++) {
        const entry *l = &L->v[i];
        if (same(l, elist_find(&p->server, l->key)))
            elist_add(base, l->key, l->md5, 1);
        else if (elist_find(&p->put, l->key))
            elist_add(base, l->key, l->md5, 0);
    }
}

char *json_text(cJSON *o)
{
    char *s = cJSON_PrintUnformatted(o);
    cJSON_Delete(o);
    if (!s)
        abort();
    char *r = xstrdup(s);
    cJSON_free(s);
    return r;
}
