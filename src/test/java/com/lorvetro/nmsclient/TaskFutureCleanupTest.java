/*
 * Builds real ScheduledFutures on Common.scheduled: one done, one cancelled and one pending. It
 * then drives the agent's own cleanup Runnable and TaskReqHandle directly and checks which futures
 * Common still holds under which task ids.
 */
package com.lorvetro.nmsclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.common.Contants;
import com.lorvetro.nmsclient.model.CommandPO;
import com.lorvetro.nmsclient.thread.task.TaskReqHandle;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The finished-task cleanup NmsClient.run schedules every common.task.clear.hours (its anonymous
 * Runnable): it keeps every task future while a task zip or a result file waits, then drops the
 * done and cancelled ones through Common.removeCancelAndDoneTaskFuture.
 */
public class TaskFutureCleanupTest {

	/** The agent's own cleanup Runnable: the anonymous Runnable NmsClient.run schedules. */
	static Runnable cleanup() throws Exception {
		// Tries NmsClient$1, $2 and so on, taking the first class that is a Runnable but not a
		// Thread. If none qualifies, Class.forName throws ClassNotFoundException once the numbers
		// run past the last class.
		for (int i = 1;; i++) {
			Class<?> c = Class.forName(NmsClient.class.getName() + "$" + i);
			if (Runnable.class.isAssignableFrom(c) && !Thread.class.isAssignableFrom(c)) {
				// This anonymous class takes its enclosing NmsClient as its constructor argument,
				// and a new NmsClient is passed.
				Constructor<?> k = c.getDeclaredConstructor(NmsClient.class);
				k.setAccessible(true);
				return (Runnable) k.newInstance(new NmsClient());
			}
		}
	}

	@Test
	public void skippedWhileZipsOrResultsWaitThenDropsDoneAndCancelled() throws Exception {
		File taskDir = new File(Contants.localTaskPath);
		// Starting from an empty task folder means only the zip and result files written below can
		// hold back the cleanup.
		FileUtils.deleteDirectory(taskDir);
		Runnable noop = new Runnable() {
			public void run() {
			}
		};
		ScheduledFuture<?> done = Common.scheduled.schedule(noop, 0, TimeUnit.MILLISECONDS);
		// get waits until the no-op has run, so future 1 is done when cleanup checks it. Future 2
		// is cancelled and future 3 stays pending for an hour.
		done.get();
		ScheduledFuture<?> cancelled = Common.scheduled.schedule(noop, 1, TimeUnit.HOURS);
		cancelled.cancel(false);
		Common.putTaskFuture(1L, done, null);
		Common.putTaskFuture(2L, cancelled, null);
		Common.putTaskFuture(3L, Common.scheduled.schedule(noop, 1, TimeUnit.HOURS), null);
		Runnable cleanup = cleanup();

		File zip = new File(taskDir, "taskresult_1.zip");
		FileUtils.writeStringToFile(zip, "z", "UTF-8");
		cleanup.run();
		assertNotNull("a task zip waits", Common.getTaskFuture(1L));
		assertNotNull(Common.getTaskFuture(2L));

		zip.delete();
		File result = new File(Contants.localTaskResultPath, "1_1.result");
		FileUtils.writeStringToFile(result, "r", "UTF-8");
		cleanup.run();
		assertNotNull("a result waits", Common.getTaskFuture(1L));
		assertNotNull(Common.getTaskFuture(2L));

		result.delete();
		cleanup.run();
		assertNull(Common.getTaskFuture(1L));
		assertNull(Common.getTaskFuture(2L));
		assertNotNull("a waiting task stays", Common.getTaskFuture(3L));
	}

	// a loop's end-time cancellation stops the task it was asked for, not one sent again under the
	// same id after a taskCancel
	@Test
	public void delayedCancelLeavesATaskPutAgainUnderTheSameId() throws Exception {
		long hour = 3600000L;
		TaskReqHandle handle = new TaskReqHandle();
		// The first call's loop ends 500 ms from now. After taskCancel, id 7 is put again with an
		// end an hour away. Once the earlier end has passed, the first future must be cancelled
		// while the second stays live and still stored under id 7.
		handle.handleTaskThread(7L, System.currentTimeMillis() + hour, System.currentTimeMillis() + 500, 1L, 60L, new CommandPO(), "t7", 0L);
		ScheduledFuture<?> first = Common.getTaskFuture(7L);
		Common.cancleTaskFuture(7L, 0L);
		Thread.sleep(200);
		handle.handleTaskThread(7L, System.currentTimeMillis() + hour, System.currentTimeMillis() + hour, 1L, 60L, new CommandPO(), "t7", 0L);
		ScheduledFuture<?> second = Common.getTaskFuture(7L);
		Thread.sleep(1500);
		assertTrue(first.isCancelled());
		assertFalse(second.isCancelled());
		assertSame(second, Common.getTaskFuture(7L));
	}
}
