/*
 * Stand-in for the native FEC codec library (DFCore2.so / unlimitedfec_c.so) that FecEncoder,
 * FecDecoder and NativeDecoder declare. The original library can't be had; this is a small
 * working replacement, not the original codec. It does a random linear erasure code over
 * GF(2^8): a source block of S bytes is cut into K = ceil(S/U) symbols of U bytes, and every
 * encoding unit is the sum of all K symbols, each multiplied by a coefficient drawn from a
 * generator seeded by the unit's 32-bit key. Any N = K + EXTRA_UNITS units with their keys
 * rebuild the block by Gaussian elimination (it fails with a chance of about 256^-4 per block).
 * The codec version does not change the code, so both sides agree whatever version they pick.
 * The Maven build compiles it with gcc into target/DFCore2.so, the name loadLocalCore2() loads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EXTRA_UNITS 3
#define MAX_SYMBOLS 1024

/* error codes, as FecException names them */
#define ERR_USAGE -2
#define ERR_PARAMETER -3
#define ERR_MEMORY -4
#define ERR_INTEGRITY -5

typedef struct { jlong size; jint unit; jint symbols; jint needed; } Params;
typedef struct { Params *params; uint8_t *symbols; } Encoder;
typedef struct { jint needed; Params *params; jint count; jint capacity; int32_t *keys; uint8_t *block; } Decoder;

static uint8_t gf_mul[256][256];
static uint8_t gf_inv[256];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    uint8_t exp[512], log[256];
    int x = 1;
    for (int i = 0; i < 255; i++) {
        exp[i] = exp[i + 255] = (uint8_t) x;
        log[x] = (uint8_t) i;
        x <<= 1;
        if (x & 0x100) x ^= 0x11d;
    }
    for (int a = 1; a < 256; a++) {
        for (int b = 1; b < 256; b++) gf_mul[a][b] = exp[log[a] + log[b]];
        gf_inv[a] = exp[255 - log[a]];
    }
    return JNI_VERSION_1_6;
}

static void *address(JNIEnv *env, jobject buffer) {
    return buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
}

static jobject handle(JNIEnv *env, void *p, size_t size) {
    return p == NULL ? NULL : (*env)->NewDirectByteBuffer(env, p, (jlong) size);
}

static void throw_fec(JNIEnv *env, const char *message) {
    jclass c = (*env)->FindClass(env, "unlimited/codec/FecException");
    if (c != NULL) (*env)->ThrowNew(env, c, message);
}

/* The coefficients of the unit with this key, one per source symbol. */
static void coefficients(int32_t key, int count, uint8_t *c) {
    uint64_t state = (uint32_t) key;
    for (int i = 0; i < count; i++) {
        uint64_t z = (state += 0x9E3779B97F4A7C15ULL);
        z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
        z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
        c[i] = (uint8_t) (z ^ (z >> 31));
    }
}

/* row a += f * row b */
static void add_scaled(uint8_t *a, const uint8_t *b, uint8_t f, int n) {
    const uint8_t *m = gf_mul[f];
    for (int i = 0; i < n; i++) a[i] ^= m[b[i]];
}

static void scale(uint8_t *a, uint8_t f, int n) {
    const uint8_t *m = gf_mul[f];
    for (int i = 0; i < n; i++) a[i] = m[a[i]];
}

/*
 * Solves the units (count of them, U bytes each, at units) with their keys for the K source
 * symbols, written to out (K * U bytes; out may be units itself).
 */
static int decode(const Params *p, const int32_t *keys, int count, const uint8_t *units, uint8_t *out) {
    int k = p->symbols, u = p->unit, width = k + u;
    if (count < k) return ERR_USAGE;
    uint8_t *rows = malloc((size_t) count * width);
    if (rows == NULL) return ERR_MEMORY;
    for (int r = 0; r < count; r++) {
        coefficients(keys[r], k, rows + (size_t) r * width);
        memcpy(rows + (size_t) r * width + k, units + (size_t) r * u, u);
    }
    for (int col = 0; col < k; col++) {
        int pivot = col;
        while (pivot < count && rows[(size_t) pivot * width + col] == 0) pivot++;
        if (pivot == count) {
            free(rows);
            return ERR_INTEGRITY;
        }
        uint8_t *prow = rows + (size_t) col * width;
        if (pivot != col) {
            uint8_t *other = rows + (size_t) pivot * width;
            for (int i = 0; i < width; i++) {
                uint8_t t = prow[i];
                prow[i] = other[i];
                other[i] = t;
            }
        }
        scale(prow, gf_inv[prow[col]], width);
        for (int r = 0; r < count; r++) {
            uint8_t *row = rows + (size_t) r * width;
            if (r != col && row[col] != 0) add_scaled(row, prow, row[col], width);
        }
    }
    for (int r = 0; r < k; r++) memcpy(out + (size_t) r * u, rows + (size_t) r * width + k, u);
    free(rows);
    return 0;
}

static Params *create_params(JNIEnv *env, jlong size, jint unit) {
    if (size <= 0 || unit <= 0 || (size + unit - 1) / unit > MAX_SYMBOLS) {
        throw_fec(env, "Invalid codec parameters. Error number is -3");
        return NULL;
    }
    Params *p = malloc(sizeof(Params));
    if (p == NULL) return NULL;
    p->size = size;
    p->unit = unit;
    p->symbols = (jint) ((size + unit - 1) / unit);
    p->needed = p->symbols + EXTRA_UNITS;
    return p;
}

static jobject aligned_allocate(JNIEnv *env, jint align, jlong size) {
    void *p = NULL;
    if (align < (jint) sizeof(void *)) align = sizeof(void *);
    if (size <= 0 || posix_memalign(&p, (size_t) align, (size_t) size) != 0) return NULL;
    memset(p, 0, (size_t) size);
    return handle(env, p, (size_t) size);
}

/* natives that FecEncoder and FecDecoder both declare */
#define SHARED_NATIVES(CLASS) \
JNIEXPORT jint JNICALL Java_unlimited_fc_codec_##CLASS##_DFCoreInitialize(JNIEnv *env, jclass c, jlong size, jint unit) { return 0; } \
JNIEXPORT void JNICALL Java_unlimited_fc_codec_##CLASS##_DFCoreFinish(JNIEnv *env, jclass c) {} \
JNIEXPORT jobject JNICALL Java_unlimited_fc_codec_##CLASS##_DFCoreCreateCodecParameters(JNIEnv *env, jobject o, jlong size, jint unit, jint version) { \
    return handle(env, create_params(env, size, unit), sizeof(Params)); } \
JNIEXPORT void JNICALL Java_unlimited_fc_codec_##CLASS##_DFCoreDestroyCodecParameters(JNIEnv *env, jobject o, jobject params) { free(address(env, params)); } \
JNIEXPORT jint JNICALL Java_unlimited_fc_codec_##CLASS##_DFCoreGetNeededEncodingUnits(JNIEnv *env, jobject o, jobject params) { \
    return ((Params *) address(env, params))->needed; } \
JNIEXPORT jlong JNICALL Java_unlimited_fc_codec_##CLASS##_DFCoreGetExtendedSourceBlockSize(JNIEnv *env, jobject o, jobject params) { \
    Params *p = address(env, params); return (jlong) p->symbols * p->unit; } \
JNIEXPORT jobject JNICALL Java_unlimited_fc_codec_##CLASS##_allignedAllocate(JNIEnv *env, jobject o, jint align, jlong size) { \
    return aligned_allocate(env, align, size); } \
JNIEXPORT void JNICALL Java_unlimited_fc_codec_##CLASS##_allignedDeallocate(JNIEnv *env, jobject o, jobject buffer) { free(address(env, buffer)); }

SHARED_NATIVES(FecEncoder)
SHARED_NATIVES(FecDecoder)

/* FecEncoder */

JNIEXPORT jlong JNICALL Java_unlimited_fc_codec_FecEncoder_DFCoreGetMaxSourceBlockSize(JNIEnv *env, jobject o, jint unit) {
    return (jlong) MAX_SYMBOLS * unit;
}

JNIEXPORT jobject JNICALL Java_unlimited_fc_codec_FecEncoder_DFCoreCreateEncoder(JNIEnv *env, jobject o, jobject params) {
    Params *p = address(env, params);
    Encoder *e = malloc(sizeof(Encoder));
    if (p == NULL || e == NULL) return NULL;
    e->params = p;
    e->symbols = calloc((size_t) p->symbols, (size_t) p->unit);
    return handle(env, e, sizeof(Encoder));
}

JNIEXPORT void JNICALL Java_unlimited_fc_codec_FecEncoder_DFCoreDestroyEncoder(JNIEnv *env, jobject o, jobject encoder) {
    Encoder *e = address(env, encoder);
    if (e != NULL) free(e->symbols);
    free(e);
}

JNIEXPORT jlong JNICALL Java_unlimited_fc_codec_FecEncoder_DFCoreGetSourceBlockSize(JNIEnv *env, jobject o, jobject encoder) {
    return ((Encoder *) address(env, encoder))->params->size;
}

JNIEXPORT jint JNICALL Java_unlimited_fc_codec_FecEncoder_DFCoreGetEncodingUnitSize(JNIEnv *env, jobject o, jobject encoder) {
    return ((Encoder *) address(env, encoder))->params->unit;
}

/* Takes the block's first S bytes; the rest of the last symbol is zero. */
JNIEXPORT jint JNICALL Java_unlimited_fc_codec_FecEncoder_DFCoreCalculateStaticData(JNIEnv *env, jobject o, jobject encoder, jobject source, jint taskLimit, jlong size) {
    Encoder *e = address(env, encoder);
    uint8_t *src = address(env, source);
    if (e == NULL || src == NULL || size != e->params->size) return ERR_USAGE;
    size_t total = (size_t) e->params->symbols * e->params->unit;
    memcpy(e->symbols, src, (size_t) size);
    memset(e->symbols + size, 0, total - (size_t) size);
    return 0;
}

JNIEXPORT jint JNICALL Java_unlimited_fc_codec_FecEncoder_DFCoreEncode(JNIEnv *env, jobject o, jobject encoder, jobject source, jint keyCount, jintArray keys, jobject output) {
    Encoder *e = address(env, encoder);
    uint8_t *out = address(env, output);
    if (e == NULL || out == NULL || keyCount < 1 || (*env)->GetArrayLength(env, keys) < keyCount) return ERR_USAGE;
    int k = e->params->symbols, u = e->params->unit;
    if ((*env)->GetDirectBufferCapacity(env, output) < (jlong) keyCount * u) return ERR_PARAMETER;
    jint *key = (*env)->GetIntArrayElements(env, keys, NULL);
    uint8_t c[MAX_SYMBOLS];
    for (int i = 0; i < keyCount; i++) {
        uint8_t *unit = out + (size_t) i * u;
        memset(unit, 0, (size_t) u);
        coefficients(key[i], k, c);
        for (int j = 0; j < k; j++)
            if (c[j] != 0) add_scaled(unit, e->symbols + (size_t) j * u, c[j], u);
    }
    (*env)->ReleaseIntArrayElements(env, keys, key, JNI_ABORT);
    return 0;
}

/* FecDecoder: the units arrive one after the other in the source block, which is decoded in place */

JNIEXPORT jobject JNICALL Java_unlimited_fc_codec_FecDecoder_DFCoreCreateDecoder(JNIEnv *env, jobject o, jint needed) {
    Decoder *d = calloc(1, sizeof(Decoder));
    if (d == NULL) return NULL;
    d->needed = d->capacity = needed;
    d->keys = malloc(sizeof(int32_t) * (size_t) needed);
    return handle(env, d, sizeof(Decoder));
}

JNIEXPORT void JNICALL Java_unlimited_fc_codec_FecDecoder_DFCoreDestroyDecoder(JNIEnv *env, jobject o, jobject decoder) {
    Decoder *d = address(env, decoder);
    if (d != NULL) free(d->keys);
    free(d);
}

JNIEXPORT jint JNICALL Java_unlimited_fc_codec_FecDecoder_DFCoreInitializeSchedule(JNIEnv *env, jobject o, jobject decoder, jobject params) {
    Decoder *d = address(env, decoder);
    if (d == NULL || address(env, params) == NULL) return ERR_USAGE;
    d->params = address(env, params);
    d->count = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_unlimited_fc_codec_FecDecoder_DFCoreAddKeys(JNIEnv *env, jobject o, jobject decoder, jint keyCount, jintArray keys) {
    Decoder *d = address(env, decoder);
    if (d == NULL || keyCount < 0 || (*env)->GetArrayLength(env, keys) < keyCount) return ERR_USAGE;
    if (d->count + keyCount > d->capacity) {
        int32_t *grown = realloc(d->keys, sizeof(int32_t) * (size_t) (d->count + keyCount));
        if (grown == NULL) return ERR_MEMORY;
        d->keys = grown;
        d->capacity = d->count + keyCount;
    }
    (*env)->GetIntArrayRegion(env, keys, 0, keyCount, d->keys + d->count);
    d->count += keyCount;
    return 0;
}

JNIEXPORT jint JNICALL Java_unlimited_fc_codec_FecDecoder_DFCoreCalculateSchedule(JNIEnv *env, jobject o, jobject decoder, jint taskLimit) {
    Decoder *d = address(env, decoder);
    if (d == NULL || d->params == NULL) return ERR_USAGE;
    return d->count < d->params->symbols ? -8 : 0;
}

JNIEXPORT jint JNICALL Java_unlimited_fc_codec_FecDecoder_DFCoreInitializeDecoding(JNIEnv *env, jobject o, jobject decoder, jobject source, jobject data) {
    Decoder *d = address(env, decoder);
    if (d == NULL || address(env, source) == NULL) return ERR_USAGE;
    d->block = address(env, source);
    return 0;
}

JNIEXPORT jint JNICALL Java_unlimited_fc_codec_FecDecoder_DFCoreDecode(JNIEnv *env, jobject o, jobject decoder, jint taskLimit) {
    Decoder *d = address(env, decoder);
    if (d == NULL || d->params == NULL || d->block == NULL) return ERR_USAGE;
    return decode(d->params, d->keys, d->count < d->needed ? d->count : d->needed, d->block, d->block);
}

/*
 * NativeDecoder: one decoder per Java object, kept in a list; units arrive as byte arrays of U
 * bytes followed by their key (big-endian).
 */
typedef struct Session {
    jweak owner;
    Params params;
    jint count;
    int32_t *keys;
    uint8_t *units;
    struct Session *next;
} Session;

static Session *sessions = NULL;
static jlong all_size = 0;
static jint all_unit = 0;
static pthread_mutex_t sessions_lock = PTHREAD_MUTEX_INITIALIZER;

static Session *find_session(JNIEnv *env, jobject owner) {
    pthread_mutex_lock(&sessions_lock);
    Session *s = sessions;
    while (s != NULL && !(*env)->IsSameObject(env, s->owner, owner)) s = s->next;
    pthread_mutex_unlock(&sessions_lock);
    return s;
}

static void free_session(JNIEnv *env, Session *s) {
    (*env)->DeleteWeakGlobalRef(env, s->owner);
    free(s->keys);
    free(s->units);
    free(s);
}

JNIEXPORT void JNICALL Java_unlimited_fc_decoder_NativeDecoder_initializeAll(JNIEnv *env, jclass c, jint size, jint unit) {
    if (size <= 0 || unit <= 0 || (size + unit - 1) / unit > MAX_SYMBOLS) {
        throw_fec(env, "Invalid codec parameters. Error number is -3");
        return;
    }
    all_size = size;
    all_unit = unit;
}

JNIEXPORT void JNICALL Java_unlimited_fc_decoder_NativeDecoder_finishNative(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&sessions_lock);
    for (Session **p = &sessions; *p != NULL; p = &(*p)->next) {
        if ((*env)->IsSameObject(env, (*p)->owner, o)) {
            Session *s = *p;
            *p = s->next;
            free_session(env, s);
            break;
        }
    }
    pthread_mutex_unlock(&sessions_lock);
}

JNIEXPORT void JNICALL Java_unlimited_fc_decoder_NativeDecoder_finishAll(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&sessions_lock);
    while (sessions != NULL) {
        Session *s = sessions;
        sessions = s->next;
        free_session(env, s);
    }
    pthread_mutex_unlock(&sessions_lock);
}

/* The block and unit sizes come from the gate's unit size and count when set, else from initializeAll. */
JNIEXPORT void JNICALL Java_unlimited_fc_decoder_NativeDecoder_initialize(JNIEnv *env, jobject o, jobject gate) {
    jlong size = all_size;
    jint unit = all_unit;
    if (gate != NULL) {
        jclass config = (*env)->FindClass(env, "unlimited/codec/CodecConfig");
        jint gateUnit = (*env)->CallIntMethod(env, gate, (*env)->GetMethodID(env, config, "getUnitSize", "()I"));
        jint gateCount = (*env)->CallIntMethod(env, gate, (*env)->GetMethodID(env, config, "getUnitCount", "()I"));
        if (gateUnit > 0 && gateCount > 0) {
            unit = gateUnit;
            size = (jlong) gateUnit * gateCount;
        }
    }
    Java_unlimited_fc_decoder_NativeDecoder_finishNative(env, o);
    Params *p = create_params(env, size, unit);
    if (p == NULL) return;
    Session *s = calloc(1, sizeof(Session));
    s->params = *p;
    free(p);
    s->keys = malloc(sizeof(int32_t) * (size_t) s->params.needed);
    s->units = malloc((size_t) s->params.needed * s->params.unit);
    if (s->keys == NULL || s->units == NULL) {
        free(s->keys);
        free(s->units);
        free(s);
        throw_fec(env, "Out of memory. Error number is -4");
        return;
    }
    s->owner = (*env)->NewWeakGlobalRef(env, o);
    pthread_mutex_lock(&sessions_lock);
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&sessions_lock);
}

JNIEXPORT void JNICALL Java_unlimited_fc_decoder_NativeDecoder_initializeSchedule(JNIEnv *env, jobject o) {
    Session *s = find_session(env, o);
    if (s != NULL) s->count = 0;
}

JNIEXPORT jint JNICALL Java_unlimited_fc_decoder_NativeDecoder_getNeededEncodingUnits(JNIEnv *env, jobject o) {
    Session *s = find_session(env, o);
    return s == NULL ? 0 : s->params.needed;
}

JNIEXPORT void JNICALL Java_unlimited_fc_decoder_NativeDecoder_addDataPacket(JNIEnv *env, jobject o, jbyteArray data) {
    Session *s = find_session(env, o);
    if (s == NULL) {
        throw_fec(env, "Decoder not initialized. Error number is -2");
        return;
    }
    jint u = s->params.unit;
    if ((*env)->GetArrayLength(env, data) < u + 4) {
        throw_fec(env, "Invalid encoding unit. Error number is -3");
        return;
    }
    if (s->count >= s->params.needed) return;
    uint8_t key[4];
    (*env)->GetByteArrayRegion(env, data, 0, u, (jbyte *) (s->units + (size_t) s->count * u));
    (*env)->GetByteArrayRegion(env, data, u, 4, (jbyte *) key);
    s->keys[s->count++] = (int32_t) ((uint32_t) key[0] << 24 | (uint32_t) key[1] << 16 | (uint32_t) key[2] << 8 | key[3]);
}

/* Decodes into a new array of the block size, or throws. */
static jbyteArray decode_session(JNIEnv *env, jobject o) {
    Session *s = find_session(env, o);
    if (s == NULL) {
        throw_fec(env, "Decoder not initialized. Error number is -2");
        return NULL;
    }
    uint8_t *out = malloc((size_t) s->params.symbols * s->params.unit);
    int result = out == NULL ? ERR_MEMORY : decode(&s->params, s->keys, s->count, s->units, out);
    if (result < 0) {
        char message[64];
        snprintf(message, sizeof message, "Decoding failed. Error number is %d", result);
        free(out);
        throw_fec(env, message);
        return NULL;
    }
    jbyteArray block = (*env)->NewByteArray(env, (jsize) s->params.size);
    if (block != NULL) (*env)->SetByteArrayRegion(env, block, 0, (jsize) s->params.size, (jbyte *) out);
    free(out);
    return block;
}

JNIEXPORT jbyteArray JNICALL Java_unlimited_fc_decoder_NativeDecoder_getSourceBlock(JNIEnv *env, jobject o) {
    return decode_session(env, o);
}

JNIEXPORT void JNICALL Java_unlimited_fc_decoder_NativeDecoder_getDecodedBlock(JNIEnv *env, jobject o, jbyteArray target) {
    jbyteArray block = decode_session(env, o);
    if (block == NULL || target == NULL) return;
    jsize n = (*env)->GetArrayLength(env, block), m = (*env)->GetArrayLength(env, target);
    jbyte *data = (*env)->GetByteArrayElements(env, block, NULL);
    (*env)->SetByteArrayRegion(env, target, 0, n < m ? n : m, data);
    (*env)->ReleaseByteArrayElements(env, block, data, JNI_ABORT);
}
