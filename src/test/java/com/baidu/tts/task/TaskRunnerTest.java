/*
 * Checks that tasks submitted to TaskRunner run in submission order, and that cancel stops a task
 * still queued behind a blocked one.
 */
package com.baidu.tts.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

	@Test
	public void runsTasksInOrderAndCancelsTheLatest() throws Exception {
		TaskRunner runner = new TaskRunner(RuntimeEnvironment.getApplication());
		FutureTask first = runner.submit();
		FutureTask second = runner.submit();
		FutureTask third = runner.submit();
		// get waits for each task, so the results are the start counts in run order, 1, 2 and 3,
		// and both counters end at 3.
		assertEquals(1, first.get());
		assertEquals(2, second.get());
		assertEquals(3, third.get());
		assertEquals(3, runner.startCount);
		assertEquals(3, runner.stopCount);

		CountDownLatch release = new CountDownLatch(1);
		// This task blocks the executor until the latch is released, keeping the next submitted
		// task queued when cancel is called.
		runner.executor.submit(() -> {
			release.await();
			return null;
		});
		FutureTask cancelled = runner.submit();
		runner.cancel();
		release.countDown();
		// Submitting and awaiting an empty task makes sure the queue has drained before the
		// checks.
		runner.executor.submit(() -> null).get();
		assertTrue(cancelled.isCancelled());
		// startCount is still 3, so the cancelled task never ran.
		assertEquals(3, runner.startCount);
	}
}
