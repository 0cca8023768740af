/*
 * Drives EventManagerVadMfe with 640-byte chunks of silence or a square-wave tone and records,
 * through an owner built in setUp, every event name, params string and audio byte it reports.
 * Sentence detection, its timing in milliseconds, the bytes replayed with a sentence, and the
 * stop, cancel, restart and error paths are each checked against that record. All reported events
 * are expected under the out. prefix.
 */
package com.baidu.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventManagerVadMfeTest {

    /**
     * Start of each chunk inside the larger buffer that feed builds, so the module must use the
     * given offset rather than read from index 0.
     */
    private static final int OFFSET = 3;
    /**
     * 640 zero bytes, which is 320 silent 16-bit samples.
     */
    private static final byte[] SILENCE = new byte[640];
    private static final byte[] TONE = new byte[640];

    static {
        // A square wave of amplitude 8000, in 16-bit little-endian samples.
        for (int i = 0; i < TONE.length; i += 2) {
            // i steps by 2 over bytes, so i % 4 alternates sample by sample, giving +8000, -8000,
            // +8000; the mean absolute amplitude is 8000.
            short sample = (short) (i % 4 == 0 ? 8000 : -8000);
            TONE[i] = (byte) sample;
            TONE[i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * Filled in arrival order by the owner; data collects only the payloads of begin and data
     * events.
     */
    private final List names = new ArrayList();
    private final List params = new ArrayList();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private EventManagerVadMfe vad;

    @Before
    public void setUp() {
        vad = new EventManagerVadMfe(RuntimeEnvironment.getApplication(), "in", "out");
        vad.setOwner(new EventManager() {
            @Override
            public void registerListener(EventListener listener) {
            }

            @Override
            public void unregisterListener(EventListener listener) {
            }

            @Override
            public void send(String name, String params, byte[] bytes, int offset, int length) {
                names.add(name);
                EventManagerVadMfeTest.this.params.add(params);
                // Only begin and data payloads are kept, so the null slices of other events are
                // never written.
                if (name.endsWith(".begin") || name.endsWith(".data")) {
                    data.write(bytes, offset, length);
                }
            }
        });
    }

    /** Feeds a chunk the given number of times, from a non-zero offset in a larger buffer. */
    private void feed(byte[] chunk, int times) {
        // Spare bytes sit on both sides of the chunk, so only the offset and length passed to send
        // mark it.
        byte[] buffer = new byte[OFFSET + chunk.length + 5];
        System.arraycopy(chunk, 0, buffer, OFFSET, chunk.length);
        for (int i = 0; i < times; i++) {
            vad.send("data", "{}", buffer, OFFSET, chunk.length);
        }
    }

    private JSONObject lastParams() throws Exception {
        // Parses the params of the most recent event as JSON; throws IndexOutOfBoundsException if
        // nothing has been received.
        return new JSONObject((String) params.get(params.size() - 1));
    }

    @Test
    public void sentenceBetweenSilencesIsFoundAndFinished() throws Exception {
        vad.send("start", "{\"vad.endpoint-timeout\":2000}", null, 0, 0);
        feed(SILENCE, 5);
        feed(TONE, 10);
        // One silent chunk after the tone; the params read next belong to the last event sent so
        // far, expected to hold begin and end times in ms.
        feed(SILENCE, 1);
        JSONObject end = lastParams();
        assertTrue(end.getLong("begin") < end.getLong("end"));
        // Each 320-sample chunk lasts 20 ms, so speech ends after 15 chunks, at 300 ms.
        assertEquals(300, end.getLong("end"));
        // 1000 ms of trailing silence passes the endpoint timeout less 1000; more data is ignored.
        feed(SILENCE, 100);

        // start gives start-calling and start-called, then one begin, 15 data (5 silent pre-roll
        // chunks plus 10 tone chunks), end and finish; the 100 extra silent chunks must add
        // nothing.
        List expected = new ArrayList(Arrays.asList("out.start-calling", "out.start-called", "out.begin"));
        expected.addAll(Collections.nCopies(15, "out.data"));
        expected.addAll(Arrays.asList("out.end", "out.finish"));
        assertEquals(expected, names);
        // Begin carries the chunk that began speech, then data replays the pre-roll and the tone.
        ByteArrayOutputStream fed = new ByteArrayOutputStream();
        // i = -1 is the tone chunk carried by begin, 0 to 4 the silent pre-roll and 5 to 14 the
        // tone: 16 chunks, 10240 bytes.
        for (int i = -1; i < 15; i++) {
            fed.write(i < 0 || i >= 5 ? TONE : SILENCE, 0, 640);
        }
        assertArrayEquals(fed.toByteArray(), data.toByteArray());
    }

    @Test
    public void speechRightAfterAnEndBeginsANewSentence() {
        vad.send("start", "{}", null, 0, 0);
        feed(SILENCE, 2);
        feed(TONE, 2);
        // A single silent chunk between the tones is expected to end the first sentence, and the
        // tone right after it to open a second one rather than being dropped.
        feed(SILENCE, 1);
        feed(TONE, 2);

        assertEquals(Arrays.asList("out.end", "out.begin", "out.data", "out.data"), names.subList(names.size() - 4, names.size()));
    }

    @Test
    public void stopInSentenceEndsIt() throws Exception {
        vad.send("start", "{}", null, 0, 0);
        feed(SILENCE, 2);
        feed(TONE, 3);
        // Clearing here makes the events of stop start at index 0.
        names.clear();
        params.clear();
        vad.send("stop", "{}", null, 0, 0);

        assertEquals(Arrays.asList("out.end", "out.stop-calling", "out.stop-called"), names.subList(0, 3));
        // The end sent because of stop carries no begin key, unlike the end of a sentence that
        // finished on silence.
        assertFalse(new JSONObject((String) params.get(0)).has("begin"));
    }

    @Test
    public void startAfterStopBeginsFresh() {
        vad.send("start", "{}", null, 0, 0);
        feed(TONE, 2);
        feed(SILENCE, 1);
        vad.send("stop", "{}", null, 0, 0);
        names.clear();
        vad.send("start", "{}", null, 0, 0);
        feed(SILENCE, 1);

        // Nothing from the sentence before the stop may carry over: the new start gives only its
        // own two events, and the silent chunk gives none.
        assertEquals(Arrays.asList("out.start-calling", "out.start-called"), names);
    }

    @Test
    public void cancelIgnoresLaterData() {
        vad.send("start", "{}", null, 0, 0);
        vad.send("cancel", "{}", null, 0, 0);
        // Even tone after cancel must produce no event.
        feed(TONE, 3);

        assertEquals(Arrays.asList("out.start-calling", "out.start-called", "out.cancel-calling", "out.cancel-called"), names);
    }

    @Test
    public void failuresAreSentAsErrorsWithTheirCodes() throws Exception {
        // A beginpoint timeout of 1999 is refused at start with error 7 and no start-called, while
        // 2000 below is accepted.
        vad.send("start", "{\"vad.beginpoint-timeout\":1999}", null, 0, 0);
        assertEquals(Arrays.asList("out.start-calling", "out.error"), names);
        assertEquals("7", lastParams().getString("error"));

        names.clear();
        vad.send("start", "{\"vad.beginpoint-timeout\":2000}", null, 0, 0);
        // Each 640-byte chunk adds 17 to the leading silence, so the 118th passes 2000.
        feed(SILENCE, 118);
        assertEquals(Arrays.asList("out.start-calling", "out.start-called", "out.error"), names);
        assertEquals("6", lastParams().getString("error"));
    }
}
