// JNI side of com.wechat.voice.SoundTouch over the SoundTouch library (libsoundtouch), which
// works on float samples: the app's 16-bit little-endian samples are converted on the way in and
// clamped on the way out. One processor serves every SoundTouch object, as the app uses one.
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <vector>

static soundtouch::SoundTouch processor;
static int channels = 1;

#define NATIVE(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_wechat_voice_SoundTouch_##name

NATIVE(jboolean, setSetting)(JNIEnv *, jobject, jint settingId, jint value) {
    return processor.setSetting(settingId, value) ? JNI_TRUE : JNI_FALSE;
}
NATIVE(void, setSampleRate)(JNIEnv *, jobject, jint srate) { processor.setSampleRate(srate); }
NATIVE(void, setChannels)(JNIEnv *, jobject, jint count) {
    channels = count;
    processor.setChannels(count);
}
NATIVE(void, setTempo)(JNIEnv *, jobject, jfloat tempo) { processor.setTempo(tempo); }
NATIVE(void, setTempoChange)(JNIEnv *, jobject, jfloat val) { processor.setTempoChange(val); }
NATIVE(void, setPitch)(JNIEnv *, jobject, jfloat pitch) { processor.setPitch(pitch); }
NATIVE(void, setRate)(JNIEnv *, jobject, jfloat rate) { processor.setRate(rate); }
NATIVE(void, setRateChange)(JNIEnv *, jobject, jfloat val) { processor.setRateChange(val); }
NATIVE(void, clear)(JNIEnv *, jobject) { processor.clear(); }

// len is the number of samples per channel; the array may hold fewer, and then only those go in.
NATIVE(void, putSamples)(JNIEnv *env, jobject, jbyteArray input, jint len) {
    jsize frames = env->GetArrayLength(input) / (2 * channels);
    if (len > frames) len = frames;
    if (len <= 0) return;
    std::vector<jbyte> bytes(len * channels * 2);
    env->GetByteArrayRegion(input, 0, bytes.size(), bytes.data());
    std::vector<float> samples(len * channels);
    for (size_t i = 0; i < samples.size(); i++) {
        short value = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        samples[i] = value / 32768.0f;
    }
    processor.putSamples(samples.data(), len);
}

// Gives back at most buffSizeSamples samples per channel, no more than the array holds, and
// returns how many were written.
NATIVE(jint, receiveSamples)(JNIEnv *env, jobject, jbyteArray output, jint buffSizeSamples) {
    jsize frames = env->GetArrayLength(output) / (2 * channels);
    if (buffSizeSamples > frames) buffSizeSamples = frames;
    if (buffSizeSamples <= 0) return 0;
    std::vector<float> samples(buffSizeSamples * channels);
    int received = processor.receiveSamples(samples.data(), buffSizeSamples);
    std::vector<jbyte> bytes(received * channels * 2);
    for (int i = 0; i < received * channels; i++) {
        float scaled = samples[i] * 32768.0f;
        int value = scaled > 32767.0f ? 32767 : scaled < -32768.0f ? -32768 : (int) scaled;
        bytes[2 * i] = (jbyte) (value & 0xff);
        bytes[2 * i + 1] = (jbyte) ((value >> 8) & 0xff);
    }
    env->SetByteArrayRegion(output, 0, bytes.size(), bytes.data());
    return received;
}
