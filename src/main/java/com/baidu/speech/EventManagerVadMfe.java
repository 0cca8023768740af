/*
 * Supplies EventManagerVad with a detector built on a native library reached through
 * LibFactory.JNI. The library is loaded once when the class loads, and each MfeVad feeds sample
 * chunks to the native engine, reads back a speaking or non-speaking status and turns status
 * changes into the spSt and spEd millisecond positions that EventManagerVad.detect parses.
 * Initialization writes a fixed list of parameter pairs before starting the engine, and free,
 * reset and recovery from an unexpected status all call Exit, with reset and recovery following it
 * with Init.
 */
package com.baidu.speech;

import android.content.Context;
import android.util.Log;

import com.baidu.voicerecognition.android.LibFactory;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 基于 MFE 的语音端点检测模块。
 */
 public class EventManagerVadMfe extends EventManagerVad{

    static {
        try {
            // A load failure is only printed, and the class still loads.
            System.loadLibrary("BDVoiceRecognitionClient_MFE_V1_s2");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    EventManagerVadMfe(Context context) {
        this(context, "vad","vad");
    }

    EventManagerVadMfe(Context context, String prefInput) {
        this(context, prefInput, prefInput);
    }

    EventManagerVadMfe(Context context, String prefInput, String prefOutput) {
        super(context, prefInput, prefOutput, new MfeVad(context));
    }

    static class MfeVad implements VadInterface {

        /**
         * Static, so every MfeVad writes callback data into this one shared buffer.
         */
        private static final byte[] CACHE_BUFFER = new byte[1024 * 32]; // 32K

        private final LibFactory.JNI jni;
        private final int sample;

        /**
         * Milliseconds of audio fed since construction; AudioSegInitial and AudioSegReset leave it
         * unchanged.
         */
        private int audioMills = 0;

        private int beginMills = 0;
        private int endMills = 0;
        /**
         * Status of the previous chunk, 0 or 1, which drives the transitions in AudioSegDetect.
         */
        int oldStatus = 0;

        public MfeVad(Context context) {
            jni = LibFactory.create(1);
            sample = 16000;
        }

        @SneakyThrows
        @Override
        public String AudioSegDetect(short[] data, int length, boolean refresh) {
            jni.SendData(data, data.length);
            int rDetect = jni.Detect();// 1：speaking，0：non-speaking

            logger.info("mfe rDetect = " + rDetect);

            jni.GetCallbackData(CACHE_BUFFER, CACHE_BUFFER.length);

            // Any status other than 0 or 1 counts as non-speaking and restarts the engine, so it
            // ends an open sentence at the current position.
            int curStatus = rDetect == 0 || rDetect == 1 ? rDetect : 0;
            logger.info("mfe rDetect = " + rDetect + ", curStatus = " + curStatus);
            if (rDetect > 1 || rDetect < 0) {
                logger.info("mfe re-init ");
                jni.Exit();
                jni.Init();
            }
            // Both points are -1 during silence; a 0 to 1 change sets begin 600 back, never below
            // 0, and clears end; a 1 to 0 change sets end to the current position.
            if (oldStatus == 0 && curStatus == 0) {
                beginMills = -1;
                endMills = -1;
            } else if (oldStatus == 0 && curStatus == 1) {
                // For example, speech first reported at audioMills 2000 gives spSt 1400, and at
                // 300 gives 0; positions are taken before this chunk's duration is added.
                beginMills = Math.max(0, audioMills - 600);
                endMills = -1;
            } else if (oldStatus == 1 && curStatus == 0) {
                endMills = audioMills;
            } else if (oldStatus == 1 && curStatus == 1) {
            } else {
                throw new Exception("vad error");
            }
            // The position grows by the milliseconds that length samples last, so 320 samples adds 20.
            audioMills += Math.max(0, length * 1000 / sample);
            oldStatus = curStatus;
            // While speaking, this reads like spSt=1400&spEd=-1&pauseSpEd=.
            String result = String.format("spSt=%s&spEd=%s&pauseSpEd=", beginMills, endMills);
            Log.d("mfe", "---- ret " + result);
            return result;
        }

        @Override
        public String AudioSegDetectWithPause(short[] data, int length, boolean fEndPointNow) {
            return AudioSegDetect(data, length, fEndPointNow);
        }

        @Override
        public int AudioSegFree() {
            jni.Exit();
            return 0;
        }

        @SneakyThrows
        @Override
        public int AudioSegInitial(Context context, JSONObject params) {
            // Exit comes first, so calling this on a running engine restarts it with the
            // parameters below.
            jni.Exit();
            // 参数 id 与取值成对排列
            int[] configs = new int[]{
                    1, 250,
                    2, (int) (250 * 7.5),
                    3, 10,
                    4, 5,
                    8, 0,
                    10, 1,
                    13, 16 * 1000,
                    14, 4,
                    16, 5,
                    21, 1,
            };
            for (int index = 0; index < configs.length; index += 2) {
                int tag = configs[index];
                int value = configs[index + 1];
                jni.SetParam(tag, value);
            }
            // A non-zero result is thrown, and since its text has no # code, send reports it as
            // error 7.
            int init = jni.Init();
            if (init != 0) {
                throw new Exception("mfe init error " + init);
            }
            return 0;
        }

        @Override
        public int AudioSegReset() {
            jni.Exit();
            // Unlike AudioSegInitial, the Init result is ignored here and 0 is always returned.
            jni.Init();
            return 0;
        }
    }


}
