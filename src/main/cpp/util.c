/* String, hex, digest and folder helpers. */
#include "dmsg.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/evp.h>

void *xmalloc(size_t n)
{
    void *p = malloc(n ? n : 1);
    if (!p) {
        fprintf(stderr, "libdMessage: out of memory\n");
        abort();
    }
    return p;
}

char *xstrdup(const char *s)
{
    size_t n = strlen(s) + 1;
    return memcpy(xmalloc(n), s, n);
}

char *xconcat(const char *a, const char *b)
{
    size_t na = strlen(a), nb = strlen(b);
    char *r = xmalloc(na + nb + 1);
    memcpy(r, a, na);
    memcpy(r + na, b, nb + 1);
    return r;
}

/* UTF-16 of the Java string to real UTF-8 (an unpaired surrogate becomes '?', as in Java). */
char *jstr_utf8(JNIEnv *env, jstring s)
{
    if (!s)
        return xstrdup("");
    jsize n = (*env)->GetStringLength(env, s);
    jchar *u = xmalloc((size_t)n * sizeof(jchar));
    (*env)->GetStringRegion(env, s, 0, n, u);
    char *out = xmalloc((size_t)n * 3 + 1), *o = out;
    for (jsize i = 0; i < n; i++) {
        unsigned long c = u[i];
        if (c >= 0xD800 && c <= 0xDFFF) {
            if (c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
                c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
                i++;
            } else {
                c = '?';
            }
        }
        if (c < 0x80) {
            *o++ = (char)c;
        } else if (c < 0x800) {
            *o++ = (char)(0xC0 | (c >> 6));
            *o++ = (char)(0x80 | (c & 0x3F));
        } else if (c < 0x10000) {
            *o++ = (char)(0xE0 | (c >> 12));
            *o++ = (char)(0x80 | ((c >> 6) & 0x3F));
            *o++ = (char)(0x80 | (c & 0x3F));
        } else {
            *o++ = (char)(0xF0 | (c >> 18));
            *o++ = (char)(0x80 | ((c >> 12) & 0x3F));
            *o++ = (char)(0x80 | ((c >> 6) & 0x3F));
            *o++ = (char)(0x80 | (c & 0x3F));
        }
    }
    *o = 0;
    free(u);
    return out;
}

/* Real UTF-8 to a Java string; a malformed byte becomes U+FFFD. */
jstring utf8_jstr(JNIEnv *env, const char *s)
{
    const unsigned char *p = (const unsigned char *)(s ? s : "");
    size_t n = strlen((const char *)p), k = 0;
    jchar *u = xmalloc((n + 1) * sizeof(jchar));
    for (size_t i = 0; i < n;) {
        unsigned long c = p[i];
        size_t len = c < 0x80 ? 1 : c >= 0xC2 && c <= 0xDF ? 2 : c >= 0xE0 && c <= 0xEF ? 3
                   : c >= 0xF0 && c <= 0xF4 ? 4 : 0;
        unsigned long min = len == 3 ? 0x800 : 0x10000;
        int ok = len > 0 && i + len <= n;
        if (ok && len > 1) {
            c &= 0x7F >> len;
            for (size_t j = 1; j < len && ok; j++) {
                if ((p[i + j] & 0xC0) != 0x80)
                    ok = 0;
                c = (c << 6) | (p[i + j] & 0x3F);
            }
            if (ok && len > 2 && (c < min || c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF)))
                ok = 0;
        }
        if (!ok) {
            u[k++] = 0xFFFD;
            i++;
            continue;
        }
        if (c >= 0x10000) {
            c -= 0x10000;
            u[k++] = (jchar)(0xD800 + (c >> 10));
            u[k++] = (jchar)(0xDC00 + (c & 0x3FF));
        } else {
            u[k++] = (jchar)c;
        }
        i += len;
    }
    jstring r = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return r;
}

void hex_encode(const unsigned char *in, size_t n, char *out)
{
    static const char d[] = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) {
        out[2 * i] = d[in[i] >> 4];
        out[2 * i + 1] = d[in[i] & 15];
    }
    out[2 * n] = 0;
}

static void digest_hex(const EVP_MD *md, const void *data, size_t n, char *out)
{
    unsigned char buf[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    EVP_Digest(data, n, buf, &len, md, NULL);
    hex_encode(buf, len, out);
}

void md5_hex(const void *data, size_t n, char out[33])
{
    digest_hex(EVP_md5(), data, n, out);
}

void sha256_hex(const void *data, size_t n, char out[65])
{
    digest_hex(EVP_sha256(), data, n, out);
}

int mkdirs(const char *path)
{
    char *p = xstrdup(path);
    for (char *s = p + 1; *s; s++) {
        if (*s == '/') {
            *s = 0;
            mkdir(p, 0700);
            *s = '/';
        }
    }
    int rc = mkdir(p, 0700);
    free(p);
    struct stat st;
    return (rc == 0 || errno == EEXIST) && stat(path, &st) == 0 && S_ISDIR(st.st_mode) ? 0 : -1;
}
