/*
 * Runs a task on the calling thread, then works through the owner's main-thread Handler. It
 * cancels the pending timeout runnable and posts a DeferredTask that carries the callback and an
 * elapsed timer started before the task.
 */
package com.renvorio.doforms.android.utilities;

import android.os.Handler;
import android.util.Log;

import com.renvorio.doforms.android.activities.DeferredTask;
import org.raltalor.collect.android.widgets.ActionRunnable;

public final class RunWithLoadingTask implements Runnable {
	
	public final Runnable timeoutTask;
	public final Runnable callback;
	public final String taskName;
	public final Runnable task;
	public final LoadingTaskRunner owner;

	public RunWithLoadingTask(LoadingTaskRunner owner, String taskName, Runnable task,
			UiActionRunnable timeoutTask, ActionRunnable callback) {
		this.owner = owner;
		this.taskName = taskName;
		this.task = task;
		this.timeoutTask = timeoutTask;
		this.callback = callback;
	}

	@Override
	public void run() {
		String taskName = this.taskName;
		Runnable task = this.task;
		Runnable timeoutTask = this.timeoutTask;
		Runnable callback = this.callback;
		
		LoadingTaskRunner owner = this.owner;
		Handler mainHandler = owner.mainHandler;
		
		ElapsedTimer btime = new ElapsedTimer("runWithLoading");
		String logtag = "";
		try {
			Log.i(logtag, "runWithLoading task of " + taskName);
			task.run();
		} finally {
			mainHandler.removeCallbacks(timeoutTask);
			mainHandler.post(new DeferredTask(owner, taskName, (ActionRunnable)callback, btime));
		}
	}
}
