/*
 * vad sends start with the params system property (an empty JSON object by default), then the file
 * named by the pcm property in 640-byte slices, then stop, printing each event's name, params and
 * length. tasks submits as many tasks as the tasks property says, 3 by default, then cancels. It
 * prints each result or notes the cancellation.
 */
package com.baidu.speech;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.tts.task.TaskRunner;

/**
 * The library's start, run by Robolectric (see README): {@code vad} finds speech in a PCM file,
 * {@code tasks} runs tasks one at a time and cancels the latest.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void vad() throws Exception {
        EventManagerVadMfe vad = new EventManagerVadMfe(RuntimeEnvironment.getApplication());
        vad.setOwner(new EventManager() {
            @Override
            public void registerListener(EventListener listener) {
            }

            @Override
            public void unregisterListener(EventListener listener) {
            }

            @Override
            public void send(String name, String params, byte[] data, int offset, int length) {
                System.out.println(name + " " + params + " " + length);
            }
        });
        vad.send("vad.start", System.getProperty("params", "{}"), null, 0, 0);
        // 16 kHz 16-bit mono little-endian PCM, in chunks of 20 ms.
        byte[] pcm = Files.readAllBytes(Paths.get(System.getProperty("pcm")));
        // The last slice is shorter when the file size is not a multiple of 640, for example 1000
        // bytes gives slices of 640 and 360.
        for (int offset = 0; offset < pcm.length; offset += 640) {
            vad.send("vad.data", "{}", pcm, offset, Math.min(640, pcm.length - offset));
        }
        vad.send("vad.stop", "{}", null, 0, 0);
    }

    @Test
    public void tasks() throws Exception {
        TaskRunner runner = new TaskRunner(RuntimeEnvironment.getApplication());
        List futures = new ArrayList();
        // Integer.getInteger falls back to 3 when the tasks property is unset or not a number.
        for (int i = 0; i < Integer.getInteger("tasks", 3); i++) {
            futures.add(runner.submit());
        }
        // Cancel comes after every submit, so tasks already finished print their start count, and
        // a cancelled one throws CancellationException from get.
        runner.cancel();
        for (Object future : futures) {
            try {
                System.out.println("task returned " + ((FutureTask) future).get());
            } catch (CancellationException e) {
                System.out.println("task cancelled");
            }
        }
    }
}
