/*
 * JNI glue for WavStream's native methods: MP3 decoding with LAME's hip decoder and MP3
 * encoding with LAME, from the system's libmp3lame. One decoder and one encoder at a time.
 */
#include <jni.h>
#include <string.h>
#include <lame/lame.h>

static hip_t decoder = NULL;
static mp3data_struct mp3data;
static lame_global_flags *encoder = NULL;

JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_initDecoder(JNIEnv *env, jobject self)
{
    if (decoder != NULL)
        hip_decode_exit(decoder);
    memset(&mp3data, 0, sizeof(mp3data));
    decoder = hip_decode_init();
    return decoder == NULL ? -1 : 0;
}

JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_exitDecoder(JNIEnv *env, jobject self)
{
    int result = 0;
    if (decoder != NULL)
        result = hip_decode_exit(decoder);
    decoder = NULL;
    return result;
}

/* Decodes every complete frame in mp3buf; returns the samples per channel, 0 if more input is needed. */
JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_decode(JNIEnv *env, jobject self, jbyteArray mp3buf, jint len,
                                         jshortArray pcmLeft, jshortArray pcmRight)
{
    if (decoder == NULL)
        return -1;
    jbyte *input = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    jshort *left = (*env)->GetShortArrayElements(env, pcmLeft, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, pcmRight, NULL);

    mp3data_struct headers;
    memset(&headers, 0, sizeof(headers));
    int samples = hip_decode_headers(decoder, (unsigned char *) input, (size_t) len, left, right, &headers);
    if (headers.header_parsed)
        mp3data = headers;
    /* hip holds back complete frames and hands them out on further calls with no new input. */
    int more;
    while (samples >= 0 && (more = hip_decode_headers(decoder, (unsigned char *) input, 0,
                                                      left + samples, right + samples, &headers)) > 0) {
        samples += more;
        if (headers.header_parsed)
            mp3data = headers;
    }

    (*env)->ReleaseByteArrayElements(env, mp3buf, input, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, pcmLeft, left, 0);
    (*env)->ReleaseShortArrayElements(env, pcmRight, right, 0);
    return samples;
}

JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_getMp3SampleRate(JNIEnv *env, jobject self)
{
    return mp3data.samplerate;
}

JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_getMp3NChannels(JNIEnv *env, jobject self)
{
    return mp3data.stereo;
}

JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_initEncoder(JNIEnv *env, jobject self, jint numChannels, jint sampleRate)
{
    if (encoder != NULL)
        lame_close(encoder);
    encoder = lame_init();
    if (encoder == NULL)
        return -1;
    lame_set_num_channels(encoder, numChannels);
    lame_set_in_samplerate(encoder, sampleRate);
    lame_set_mode(encoder, numChannels == 1 ? MONO : JOINT_STEREO);
    lame_set_brate(encoder, 128);
    lame_set_quality(encoder, 5);
    /* The output is streamed, so the VBR/info tag frame can't be filled in afterwards. */
    lame_set_bWriteVbrTag(encoder, 0);
    return lame_init_params(encoder);
}

/* Encodes numSamples frames of interleaved 16-bit PCM; returns the MP3 bytes written. */
JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_encode(JNIEnv *env, jobject self, jint inputChannels, jshortArray input,
                                         jint numSamples, jbyteArray mp3buf, jint mp3bufSize)
{
    if (encoder == NULL)
        return -1;
    jshort *pcm = (*env)->GetShortArrayElements(env, input, NULL);
    jbyte *output = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result;
    if (inputChannels == 2)
        result = lame_encode_buffer_interleaved(encoder, pcm, numSamples, (unsigned char *) output, mp3bufSize);
    else
        result = lame_encode_buffer(encoder, pcm, pcm, numSamples, (unsigned char *) output, mp3bufSize);
    (*env)->ReleaseShortArrayElements(env, input, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, output, 0);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_flushEncoder(JNIEnv *env, jobject self, jbyteArray mp3buf, jint mp3bufSize)
{
    if (encoder == NULL)
        return -1;
    jbyte *output = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_flush(encoder, (unsigned char *) output, mp3bufSize);
    (*env)->ReleaseByteArrayElements(env, mp3buf, output, 0);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_nordelia_dandy_WavStream_destroyEncoder(JNIEnv *env, jobject self)
{
    int result = 0;
    if (encoder != NULL)
        result = lame_close(encoder);
    encoder = NULL;
    return result;
}
