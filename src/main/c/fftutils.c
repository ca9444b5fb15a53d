/*
 * The native half of FFTUtils.performFFTW: the magnitude spectrum of one block of samples.
 * The block is Hann-windowed and zero-padded to at least 32768 points, then transformed by FFTW.
 * Returns kotlin.Pair(frequency axis k * sampleRate / N, |X_k|) for k = 0 .. N/2, unnormalised.
 */
#include <jni.h>
#include <math.h>
#include <fftw3.h>

#define MIN_FFT_SIZE 32768

JNIEXPORT jobject JNICALL
Java_com_soldavan_tuner_shared_pitch_FFTUtils_performFFTW(JNIEnv *env, jobject self,
                                                          jfloatArray samples, jint sampleRate)
{
    jsize count = (*env)->GetArrayLength(env, samples);
    int n = count > MIN_FFT_SIZE ? count : MIN_FFT_SIZE;
    int bins = n / 2 + 1;

    double *in = fftw_alloc_real(n);
    fftw_complex *out = fftw_alloc_complex(bins);
    fftw_plan plan = fftw_plan_dft_r2c_1d(n, in, out, FFTW_ESTIMATE);

    jfloat *data = (*env)->GetFloatArrayElements(env, samples, NULL);
    for (int i = 0; i < count; i++) {
        double window = count > 1 ? 0.5 - 0.5 * cos(2.0 * M_PI * i / (count - 1)) : 1.0;
        in[i] = data[i] * window;
    }
    for (int i = count; i < n; i++) {
        in[i] = 0.0;
    }
    (*env)->ReleaseFloatArrayElements(env, samples, data, JNI_ABORT);
    fftw_execute(plan);

    jdoubleArray freqAxis = (*env)->NewDoubleArray(env, bins);
    jdoubleArray magAxis = (*env)->NewDoubleArray(env, bins);
    jdouble *freq = (*env)->GetDoubleArrayElements(env, freqAxis, NULL);
    jdouble *mag = (*env)->GetDoubleArrayElements(env, magAxis, NULL);
    for (int k = 0; k < bins; k++) {
        freq[k] = (double) k * sampleRate / n;
        mag[k] = hypot(out[k][0], out[k][1]);
    }
    (*env)->ReleaseDoubleArrayElements(env, freqAxis, freq, 0);
    (*env)->ReleaseDoubleArrayElements(env, magAxis, mag, 0);

    fftw_destroy_plan(plan);
    fftw_free(in);
    fftw_free(out);

    jclass pairClass = (*env)->FindClass(env, "kotlin/Pair");
    jmethodID init = (*env)->GetMethodID(env, pairClass, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    return (*env)->NewObject(env, pairClass, init, freqAxis, magAxis);
}
