// JNI glue of com.quasazo.talkingengine.SoundTouchJni on the SoundTouch library: shifts the pitch of
// 16-bit little-endian mono PCM. SoundTouch's samples are floats in this build.
#include <jni.h>
#include <soundtouch/SoundTouch.h>

#include <vector>

using soundtouch::SAMPLETYPE;
using soundtouch::SoundTouch;

// SoundTouchJni holds no handle of its own, so its calls share one processor.
static SoundTouch *sTouch = nullptr;

extern "C" JNIEXPORT void JNICALL
Java_com_quasazo_talkingengine_SoundTouchJni_init(JNIEnv *, jobject, jfloat pitch, jfloat speed, jint sampleRate) {
    delete sTouch;
    sTouch = new SoundTouch();
    sTouch->setSampleRate(sampleRate);
    sTouch->setChannels(1);
    sTouch->setPitch(pitch);
    sTouch->setTempo(speed);
}

extern "C" JNIEXPORT jbyteArray JNICALL
Java_com_quasazo_talkingengine_SoundTouchJni_interpolate(JNIEnv *env, jobject, jbyteArray input, jint length,
                                                         jboolean finished) {
    int count = length / 2;
    std::vector<jbyte> bytes(length > 0 ? length : 0);
    env->GetByteArrayRegion(input, 0, length, bytes.data());
    std::vector<SAMPLETYPE> samples(count);
    for (int i = 0; i < count; i++) {
        short value = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        samples[i] = value / 32768.0f;
    }
    sTouch->putSamples(samples.data(), count);
    if (finished) {
        sTouch->flush();
    }

    std::vector<jbyte> out;
    SAMPLETYPE chunk[4096];
    unsigned int received;
    while ((received = sTouch->receiveSamples(chunk, 4096)) > 0) {
        for (unsigned int i = 0; i < received; i++) {
            float sample = chunk[i] * 32768.0f;
            short value = (short) (sample > 32767.0f ? 32767 : sample < -32768.0f ? -32768 : sample);
            out.push_back((jbyte) (value & 0xff));
            out.push_back((jbyte) ((value >> 8) & 0xff));
        }
    }
    jbyteArray result = env->NewByteArray((jsize) out.size());
    env->SetByteArrayRegion(result, 0, (jsize) out.size(), out.data());
    return result;
}

extern "C" JNIEXPORT void JNICALL
Java_com_quasazo_talkingengine_SoundTouchJni_release(JNIEnv *, jobject) {
    delete sTouch;
    sTouch = nullptr;
}
