/* com.meltanix.dmessage2.NDK: About text, auth key, stored password, daily password proof. */
#include "dmsg.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <cjson/cJSON.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define CHECK_LEN 8 /* bytes of check in front of the encoded password */

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_NDK_about(JNIEnv *env, jclass cls)
{
    char buf[256];
    snprintf(buf, sizeof buf, "dMessage 14\nlibdMessage 1.0 (native)\nSQLite %s, %s, cJSON %s",
             sqlite3_libversion(), OpenSSL_version(OPENSSL_VERSION), cJSON_Version());
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_NDK_mkAuthKey(JNIEnv *env, jclass cls)
{
    unsigned char key[16];
    char hex[33];
    if (RAND_bytes(key, sizeof key) != 1) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), "no random bytes");
        return NULL;
    }
    hex_encode(key, sizeof key, hex);
    return (*env)->NewStringUTF(env, hex);
}

/* SHA-256 of tag \0 key \0 device \0 extra (extra_len bytes). */
static void sha_parts(const char *tag, const char *key, const char *dev, const void *extra, size_t extra_len,
                      unsigned char out[32])
{
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    unsigned int len = 0;
    EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    EVP_DigestUpdate(ctx, tag, strlen(tag) + 1);
    EVP_DigestUpdate(ctx, key, strlen(key) + 1);
    EVP_DigestUpdate(ctx, dev, strlen(dev) + 1);
    EVP_DigestUpdate(ctx, extra, extra_len);
    EVP_DigestFinal_ex(ctx, out, &len);
    EVP_MD_CTX_free(ctx);
}

/* XOR with the keystream SHA-256(key|device|block counter). */
static void crypt_bytes(const char *key, const char *dev, unsigned char *buf, size_t n)
{
    unsigned char block[32];
    for (size_t i = 0; i < n; i++) {
        if (i % 32 == 0) {
            size_t b = i / 32;
            unsigned char ctr[4] = { (unsigned char)(b >> 24), (unsigned char)(b >> 16),
                                     (unsigned char)(b >> 8), (unsigned char)b };
            sha_parts("stream", key, dev, ctr, sizeof ctr, block);
        }
        buf[i] ^= block[i % 32];
    }
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_NDK_encode(JNIEnv *env, jclass cls, jstring devInfo, jstring authKey, jstring txt)
{
    char *dev = jstr_utf8(env, devInfo), *key = jstr_utf8(env, authKey), *text = jstr_utf8(env, txt);
    size_t n = strlen(text);
    unsigned char *buf = xmalloc(CHECK_LEN + n), check[32];
    sha_parts("check", key, dev, text, n, check);
    memcpy(buf, check, CHECK_LEN);
    memcpy(buf + CHECK_LEN, text, n);
    crypt_bytes(key, dev, buf + CHECK_LEN, n);
    char *hex = xmalloc(2 * (CHECK_LEN + n) + 1);
    hex_encode(buf, CHECK_LEN + n, hex);
    jstring r = (*env)->NewStringUTF(env, hex);
    free(hex);
    free(buf);
    free(dev);
    free(key);
    free(text);
    return r;
}

static int hexval(char c)
{
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_NDK_decode(JNIEnv *env, jclass cls, jstring devInfo, jstring authKey, jstring txt)
{
    char *dev = jstr_utf8(env, devInfo), *key = jstr_utf8(env, authKey), *hex = jstr_utf8(env, txt);
    size_t hn = strlen(hex), n = hn / 2;
    unsigned char *buf = xmalloc(n + 1), check[32];
    char *text = NULL;
    int ok = hn % 2 == 0 && n >= CHECK_LEN;
    for (size_t i = 0; ok && i < n; i++) {
        int hi = hexval(hex[2 * i]), lo = hexval(hex[2 * i + 1]);
        ok = hi >= 0 && lo >= 0;
        buf[i] = (unsigned char)(hi << 4 | lo);
    }
    if (ok) {
        crypt_bytes(key, dev, buf + CHECK_LEN, n - CHECK_LEN);
        buf[n] = 0;
        sha_parts("check", key, dev, buf + CHECK_LEN, n - CHECK_LEN, check);
        if (memcmp(check, buf, CHECK_LEN) == 0 && strlen((char *)buf + CHECK_LEN) == n - CHECK_LEN)
            text = (char *)buf + CHECK_LEN;
    }
    jstring r = utf8_jstr(env, text ? text : "");
    free(buf);
    free(dev);
    free(key);
    free(hex);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_meltanix_dmessage2_NDK_hashYMD(JNIEnv *env, jclass cls, jstring secret)
{
    char *s = jstr_utf8(env, secret), date[16], hash[65];
    time_t now = time(NULL);
    struct tm tm;
    gmtime_r(&now, &tm);
    strftime(date, sizeof date, ":%Y%m%d", &tm);
    char *text = xconcat(s, date);
    sha256_hex(text, strlen(text), hash);
    free(text);
    free(s);
    return (*env)->NewStringUTF(env, hash);
}
