package com.lorvetro.nmsclient.thread.task;

import com.lorvetro.nmsclient.common.Common;
import com.lorvetro.nmsclient.model.CommandPO;
import com.lorvetro.nmsclient.util.Utils;

import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Runs one loop cycle each time the fixed-rate schedule fires. The same instance serves every
 * cycle, so cycle keeps counting up. Fixed-rate runs never overlap, so each cycle waits at most
 * loopDelay minutes for the command.
 */
public class LoopTaskThread extends Thread {

	Logger logger = Logger.getLogger(LoopTaskThread.class);

	private String threadName;

	private long loopDelay;

	private CommandPO command;

	private long cycle = 0L;

	private Future<?> future = null;

	private boolean isCancle;

	public LoopTaskThread(String threadName, CommandPO command, long loopDelay, Future<?> future, AtomicReference<Thread> singleThread) {
		super();
		this.threadName = threadName;
		this.loopDelay = loopDelay;
		this.command = command;
		this.future = future;
		this.singleThread = singleThread;
		isCancle = false;
	}

	public synchronized void cancle() {
		isCancle = true;
	}

	@Override
	public void run() {

		long st = 0L, et = 0L;

		cycle++;

		Thread.currentThread().setName(threadName + " Cycle" + cycle);
		st = System.currentTimeMillis();
		// et is the nominal end of this cycle's slot. A 15-minute loop firing at 10:00 gives et
		// 10:15, and that is the end time reported on timeout.
		et = st + loopDelay * 60L * 1000;

		try {
			// On the first cycle, stop a still running single execution scheduled before the loop
			if (cycle == 1 && future != null) {
				if (!future.isCancelled() && !future.isDone()) {
					try {
						// A 1-microsecond wait is only a poll. A TimeoutException means the single
						// run is still going and would overlap the first cycle.
						future.get(1, TimeUnit.MICROSECONDS);
					} catch (TimeoutException e) {
						thread = singleThread.get();
						if (thread != null && thread.isAlive()) {
							thread.stop();
							logger.debug("LoopTaskThread run Timeout stop singleThread--" + thread.isAlive());
						}

						future.cancel(true);
					}
				}
			}

			// This is checked once per cycle. cancle() stops later cycles from running the
			// command, but the schedule keeps firing.
			if (!isCancle) {
				final AtomicReference<Thread> cycleThread = new AtomicReference<Thread>();
				future = Common.scheduled.schedule(new Runnable() {

					@Override
					public void run() {
						cycleThread.set(Thread.currentThread());
						Thread.currentThread().setName(threadName + " Cycle" + cycle);
						new AgentCommand(command).exec();
					}
				}, 0L, TimeUnit.MILLISECONDS);

				try {
					future.get(loopDelay, TimeUnit.MINUTES);
				} catch (TimeoutException e) {
					thread = cycleThread.get();
					if (thread != null && thread.isAlive()) {
						thread.stop();
						logger.debug("LoopTaskThread run Timeout stop thread--" + thread.isAlive());
					}

					future.cancel(true);

					logger.debug("---------LoopTaskThread run timeout----------");

					TaskResultOper.sendTaskResult(command.getExecId(), command.getExecType(), AgentCommand.RESULT_FAIL,
							"i18n_client.LoopTaskThread.loopTaskOuttime_n81i", "", new Date(st),
							new Date(et), false, command.getIsLoop());
				} catch (InterruptedException e) {
					thread = cycleThread.get();
					if (thread != null && thread.isAlive()) {
						thread.stop();
						logger.debug("LoopTaskThread run Interrupted stop thread--" + thread.isAlive());
					}

					future.cancel(true);

					logger.debug("---------LoopTaskThread run Interrupted----------");
				}
			}

			if (thread != null) {
				logger.debug("LoopTaskThread run thread state--" + thread.isAlive());
			}
		} catch (Exception e) {
			logger.info(Utils.printExceptionStack(e));
		}

	}

	private Thread thread;

	private AtomicReference<Thread> singleThread;

}
