/*
 * Splits a 16-bit little-endian PCM stream into sentences by passing each data chunk to a
 * VadInterface detector and turning the speech start and end positions it returns into begin,
 * data, end and finish messages posted through EventManagerMessagePool. Control enters through
 * send: a start event checks the timeouts and initializes the detector, data events run detect,
 * and stop or cancel free the detector. Silence before the first sentence and after a sentence is
 * counted so detect can abort with error 6 or post finish. Every message is addressed to mOwner as
 * set by setOwner.
 */
package com.baidu.speech;

import android.content.Context;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * 语音端点检测模块。
 * Sentence state spans many send calls, so one instance serves one audio stream at a time.
 */
 public class EventManagerVad implements EventManagerSubModule {
    private static final String TAG = "vad";

    protected static final Logger logger = Logger.getLogger(TAG);

    private static final int VAD_BEGINPOINT_TIMEOUT_DEFAULT = 8000;
    private static final int VAD_ENDPOINT_TIMEOUT_DEFAULT = 8000;
    /**
     * An endpoint timeout of 0 turns off both the no-speech error and the finish message in
     * detect.
     */
    private static final int VAD_ENDPOINT_TIMEOUT_IGNORE = 0;

    private boolean mAccept;
    private EventManager mOwner;
    /**
     * Static, so one instance's start, stop or cancel changes this flag for every instance; data
     * is dropped while it is false.
     */
    private static volatile boolean mModelVadInited = false;

    private final VadInterface easr;

    /**
     * Pre-roll of silent chunks, at most 12, replayed as data when a sentence begins so audio just
     * before the detected start is kept.
     */
    private LinkedList caches = new LinkedList();
    /**
     * Set once begin has been posted for the current sentence and cleared when its end is seen, so
     * begin and the pre-roll flush happen once per sentence.
     */
    private boolean calledStart;
    private boolean calledEnd;
    private int mVadBeginPointTimeOut = VAD_BEGINPOINT_TIMEOUT_DEFAULT;
    private int mVadEndPointTimeOut = VAD_ENDPOINT_TIMEOUT_DEFAULT;
    /**
     * Silence totals grow by length/36 per silent chunk, so a 3200-byte chunk adds 88; the begin
     * total counts before the first sentence, the end total after one, and the end total is zeroed
     * on any speech.
     */
    private int mVadBeginPointSilentMills = 0;
    private int mVadEndPointSilentMills = 0;
    /**
     * Counts sentences since the last start; 0 means none has begun, which selects which silence
     * total grows.
     */
    private int mSentenceIndex = 0;
    private Context context;

    private String prefInput;
    private String prefOutput;


    EventManagerVad(Context context, VadInterface easr) {
        this(context, TAG, TAG, easr);
    }

    EventManagerVad(Context context, String prefInput, VadInterface easr) {
        this(context, prefInput, prefInput, easr);
    }

    /**
     * The input prefix is added to bare event names; the output prefix leads every posted message
     * name.
     */
    EventManagerVad(Context context, String prefInput, String prefOutput, VadInterface easr) {
        this.context = context;
        this.prefInput = prefInput;
        this.prefOutput = prefOutput;
        this.easr = easr;
    }

    @SneakyThrows
    private void detect(byte[] data, int offset, int length, boolean fEndPointNow) {
        // A copy, so a cached chunk does not share the caller's array.
        byte[] nb = Arrays.copyOfRange(data, offset, offset + length);

        // An odd trailing byte is dropped by length / 2.
        short[] audio = new short[length / 2];
        ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audio, 0, audio.length);
        // Putting the detector's query string behind a dummy URL lets Uri pull out spSt and spEd;
        // a missing parameter makes parseLong throw.
        Uri uri = Uri.parse("http://localhost/?" + easr.AudioSegDetectWithPause(audio, audio.length, fEndPointNow));
        long left = Long.parseLong(uri.getQueryParameter("spSt"));
        long right = Long.parseLong(uri.getQueryParameter("spEd"));

        // -4 is handled like -1, so it counts as silence when spEd is also -1.
        if (left == -4) {
            left = -1;
        }

        if  (left == -1 && right == -1) {
            caches.add(nb);
            while (caches.size() > 12) {
                caches.removeFirst();
            }

            //单句
            if(mSentenceIndex > 0){
                mVadEndPointSilentMills += (length / 36);
            }else if(mSentenceIndex == 0){
                //静音
                mVadBeginPointSilentMills += (length / 36);
            }
        } else if (left > -1 && right == -1) {
            //长语音埋最后点的逻辑
            mVadEndPointSilentMills = 0;
            // start point is found
            if (!calledStart) {
                // On the first chunk of a sentence the index moves on, then begin is sent and the
                // pre-roll chunks are replayed oldest first, so the whole sentence carries one index.
                mSentenceIndex++;
                Map vadBegin = new HashMap();
                vadBegin.put("sentence-id", mSentenceIndex);
                // The begin message carries the current chunk too, and that same chunk is posted
                // again as data below.
                EventManagerMessagePool.offer(mOwner, prefOutput + ".begin", new JSONObject(vadBegin), data, offset, length);

                // flush caches
                while (caches.size() > 0) {
                    byte[] cache = (byte[]) caches.removeFirst();
                    Map vadCache = new HashMap();
                    vadCache.put("sentence-id", mSentenceIndex);
                    EventManagerMessagePool.offer(mOwner, prefOutput + ".data", new JSONObject(vadCache), cache, 0, cache.length);
                }
                calledStart = true;
            }

            Map vad = new HashMap();
            vad.put("sentence-id", mSentenceIndex);
            EventManagerMessagePool.offer(mOwner, prefOutput + ".data", new JSONObject(vad), nb, 0, length);

        } else if (left > -1 && right > -1) {
            //长语音埋最后点的逻辑
            mVadEndPointSilentMills = 0;
            // end point is found
            if (!calledEnd) {
                // End carries the detector's begin and end positions; afterwards the pre-roll is
                // dropped and both flags reset so the next speech opens a new sentence with a
                // higher index.
                Map vadEnd= new HashMap();
                vadEnd.put("sentence-id", mSentenceIndex);
                vadEnd.put("begin",left);
                vadEnd.put("end",right);

                EventManagerMessagePool.offer(mOwner, prefOutput + ".end", new JSONObject(vadEnd), data, offset, length);

                calledEnd = true;
            }
            caches.clear();
            calledStart = false;
            calledEnd = false;
        }

        // The exception reaches send(String), whose pattern turns its text into error code 6;
        // mAccept is cleared first so later data is skipped.
        if (mVadBeginPointSilentMills > mVadBeginPointTimeOut && mVadEndPointTimeOut != VAD_ENDPOINT_TIMEOUT_IGNORE) {
            //静音检测超时，取消会话
            mAccept = false;
            throw new Exception("#6, No speech input.");
        }

        // Finish fires once end silence is within 1000 of the timeout: with 8000 it fires after
        // more than 7000 is counted, and clearing mAccept stops further data.
        if(mVadEndPointSilentMills > 0 && (mVadEndPointSilentMills+1000) > mVadEndPointTimeOut && mVadEndPointTimeOut != VAD_ENDPOINT_TIMEOUT_IGNORE){
            //结束检测超时
            EventManagerMessagePool.offer(mOwner, prefOutput + ".finish", new JSONObject(), null, 0, 0);
            mAccept = false;
        }
    }



    @Override
    public void registerListener(EventListener listener) {

    }

    @Override
    public void unregisterListener(EventListener listener) {

    }

    @Override
    public void send(String event, String params, byte[] data, int offset, int length) {
        try {
            send(event, new JSONObject(params), data, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
            // The error code is the digits after a # in the exception text, so the no-speech
            // exception gives 6, while text without that pattern, such as the timeout range
            // checks, gives 7.
            EventManagerMessagePool.offer(mOwner, prefOutput + ".error", new JSONObject(new HashMap() {{
                String err = "" + e;
                Pattern p = Pattern.compile(".*?#(\\d+)[\t]*,.+");
                Matcher m = p.matcher(err);
                put("error", m.find() ? m.group(1) : "7");
                put("desc", err);
            }}).toString(), data, offset, length);
        }
    }

    @SneakyThrows
    public void send(String event, JSONObject params, byte[] data, int offset, int length) {
        // Matching below is by substring, so an event name holding several keywords runs each
        // matching branch in the order start, stop, cancel, data.
        if (!event.contains(".")) {
            event = prefInput + "." + event;
        }
        if (event.contains("start")) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-calling");

            // The begin timeout must be 2000 to 60000 inclusive and the endpoint timeout at most
            // 8000; out-of-range values throw before any state is reset.
            mVadBeginPointTimeOut = params.optInt("vad.beginpoint-timeout", VAD_BEGINPOINT_TIMEOUT_DEFAULT);
            if(mVadBeginPointTimeOut < 2000){
                throw new Exception("bad begin point");
            }else if(mVadBeginPointTimeOut > 60000){
                throw new Exception("begin point too large");
            }

            mVadEndPointTimeOut = params.optInt("vad.endpoint-timeout", VAD_ENDPOINT_TIMEOUT_DEFAULT);
            if(mVadEndPointTimeOut > 8000){
                throw new Exception("endpoint too large");
            }

            // The silence counters, sentence index and pre-roll are cleared and the model is freed
            // before init, so a repeated start begins fresh; the inited flag stays false if init
            // fails, so data is skipped.
            mVadBeginPointSilentMills = 0;
            mVadEndPointSilentMills = 0;
            mSentenceIndex = 0;
            caches.clear();
            easr.AudioSegFree();
            mModelVadInited = false;
            int err = easr.AudioSegInitial(context, params);
            if (err != 0) {
                throw new Exception("AudioSegInitial=" + err);
            }
            mModelVadInited = true;
            mAccept = true;

            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-called");
        }

        if (event.contains("stop")) {

            // A sentence still open at stop is closed with an end message that has no sentence-id.
            if (calledStart && !calledEnd) {
                Map vadEnd = new HashMap();
                EventManagerMessagePool.offer(mOwner, prefOutput + ".end", new JSONObject(vadEnd), data, offset, length);
                calledEnd = true;
            }


            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-calling");

            easr.AudioSegFree();
            mModelVadInited = false;
            mAccept = false;

            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-called");

            //模拟 mic 模块发空包，触发检测后续业务逻辑
            mVadEndPointSilentMills += 3600000;
            detect(new byte[0], 0, 0, true);

        }

        if (event.contains("cancel")) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".cancel-calling");

            easr.AudioSegFree();
            mModelVadInited = false;
            mAccept = false;

            EventManagerMessagePool.offer(mOwner, prefOutput + ".cancel-called");
        }

        if (event.contains("data")) {
            // Data before a successful start, or after stop, cancel, finish or the no-speech
            // error, is logged and dropped.
            if (!mAccept) {
                logger.warning(String.format("mAccept=%s, skip message %s", event, params));
                return;
            }

            if (!mModelVadInited) {
                logger.warning(String.format("mModelVadInited=%s, skip message %s", mModelVadInited, event + ", " + params));
                return;
            }

            detect(data, offset, length, false);

        }

    }

    @Override
    public void setOwner(EventManager owner) {
        mOwner = owner;
    }

    /**
     * As used by detect and send, AudioSegDetectWithPause returns a query string with spSt and
     * spEd, and AudioSegInitial returns 0 on success.
     */
    interface VadInterface {
        String AudioSegDetect(short[] data, int length, boolean refresh);

        String AudioSegDetectWithPause(short[] data, int length, boolean fEndPointNow);

        int AudioSegFree();

        int AudioSegInitial(Context context, JSONObject params);

        int AudioSegReset();
    }

}
