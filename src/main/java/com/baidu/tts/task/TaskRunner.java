/*
 * Runs a WorkTask, given this runner, on one background thread and keeps the latest FutureTask so
 * that cancel can interrupt it, so submit must come first.
 */
package com.baidu.tts.task;

import android.content.Context;

import com.baidu.tts.util.ContextHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class TaskRunner {
	
	Context context;
	int startCount = 0;
	int stopCount = 0;
	ContextHelper helper = null;
	
	/**
	 * One worker thread runs submitted tasks one at a time, in submission order.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	private FutureTask future = null;
	
	public TaskRunner(Context context) {
		this.context = context;
		helper = new ContextHelper(this.context);
	}
	
	public FutureTask submit() {
		future = new FutureTask(new WorkTask(this));
        executor.submit(future);
        return future;
	}
	
	public void cancel() {
		// Cancels only the most recently submitted task.
		future.cancel(true);
	}


}
