/*
 * Callable that increments its runner's startCount, then its stopCount, and returns the new
 * startCount, so the first task to run returns 1.
 */
package com.baidu.tts.task;

import java.util.concurrent.Callable;

/**
 * One task of a TaskRunner: counts its start and its end on the runner.
 */
public class WorkTask implements Callable {
	
	private TaskRunner runner;
	
	public WorkTask(TaskRunner runner) {
		this.runner = runner;
	}
	
	/**
	 * Returns the start count it took, which tells the order in which the tasks ran.
	 */
	@Override
	public Object call() {
		int started = ++runner.startCount;
		runner.stopCount++;
		return started;
	}
}
