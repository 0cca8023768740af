package com.baidu.voicerecognition.android;

import java.util.Arrays;

/**
 * Stand-in for the native MFE speech detector, which can't be had here: it calls the samples last
 * sent speech when their mean absolute amplitude is over a fixed threshold.
 */
public class LibFactory {

    public static JNI create(int type) {
        return new JNI();
    }

    public static class JNI {
        private static final int SPEECH_AMPLITUDE = 1000;

        private short[] samples = new short[0];

        public int SetParam(int tag, int value) {
            return 0;
        }

        public int Init() {
            return 0;
        }

        public int Exit() {
            return 0;
        }

        public int SendData(short[] data, int length) {
            samples = Arrays.copyOf(data, length);
            return 0;
        }

        public int Detect() {
            long sum = 0;
            for (short sample : samples) {
                sum += Math.abs(sample);
            }
            return samples.length > 0 && sum / samples.length > SPEECH_AMPLITUDE ? 1 : 0;
        }

        public int GetCallbackData(byte[] buffer, int length) {
            int count = Math.min(samples.length, length / 2);
            for (int i = 0; i < count; i++) {
                buffer[2 * i] = (byte) samples[i];
                buffer[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            return count;
        }
    }
}
