/*
 * Experiments with cancelling tasks on the shared Common.scheduled executor. testThread schedules
 * a one-shot task that records its worker thread, then runs LoopThread at a fixed 6000 ms rate.
 * Each period stops a still-running predecessor through its recorded Thread and schedules a fresh
 * long-running task. After ten seconds the latest worker is stopped, and the periodic future's
 * cancel and status results are printed.
 */
package test;

import com.lorvetro.nmsclient.common.Common;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Test1 {

	private Thread singleThread;

	public void testThread() {
		int i = 0;
		long loopDelay = 1;
		long delay = 0;
		
		ScheduledFuture<?> taskFuture = null;
		final String command = "测试线程";
		
		taskFuture = Common.scheduled.schedule(new Runnable() {
			
			@Override
			public void run() {
				synchronized (Test1.this) {
					singleThread = Thread.currentThread();
				}
				Thread.currentThread().setName(command + " 周期单次");
				System.out.println("new AgentCommand(command).exec();");
			}
		}, delay, TimeUnit.MILLISECONDS);

		// 延时执行任务
		LoopThread loopThread = new LoopThread(taskFuture, command, singleThread);
		// From here on taskFuture refers to the periodic task, so the status lines at the end
		// describe it and not the one-shot task. With the 10000 ms sleep the periodic run
		// typically fires at 0 ms and 6000 ms before cancle.
		taskFuture = Common.scheduled.scheduleAtFixedRate(loopThread, delay, 6000, TimeUnit.MILLISECONDS);

		

		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// cancle only stops the latest inner task's thread; the periodic schedule keeps running
		// until taskFuture.cancel below.
		loopThread.cancle();
		
		System.out.println(i + ";taskFuture.isCancelled():" + taskFuture.isCancelled());
		System.out.println(i + ";taskFuture.isDone():" + taskFuture.isDone());
		System.out.println(i + ";taskFuture.cancel(true):" + taskFuture.cancel(true));
		// Under the Future contract this second cancel returns false because the task is already
		// cancelled, and isCancelled and isDone then both report true.
		System.out.println(i + ";taskFuture.cancel(true):" + taskFuture.cancel(false));
		System.out.println(i + ";taskFuture.isCancelled():" + taskFuture.isCancelled());
		System.out.println(i + ";taskFuture.isDone():" + taskFuture.isDone());
		System.out.println(i + ";runnable.stop();taskFuture.isDone():" + taskFuture.isDone());
	}

	public static void main(String[] args) {
		Test1 t = new Test1();
		t.testThread();
	}

	static class LoopThread extends Thread {
		private ScheduledFuture<?> singleFuture;
		String command;
		private ScheduledFuture<?> lastFuture = null;// 最后一次周期执行

		/**
		 * Counts periods; run increments it before anything else, so the first period sees 1.
		 */
		long i = 0;
		/**
		 * Worker thread of the most recent inner task, set by that task itself once it starts.
		 */
		Thread thread;
		private Thread singleThread;

		public LoopThread(ScheduledFuture<?> singleFuture, String command, Thread singleThread) {
			this.singleFuture = singleFuture;
			this.command = command;
			this.singleThread = singleThread;
		}

		/**
		 * Synchronized on this LoopThread, the same lock the first period takes around stopping
		 * the one-shot thread.
		 */
		public synchronized void cancle() {
			if (thread != null && thread.isAlive()) {

				System.out.println("------thread.isAlive()------" + thread.isAlive());
				thread.stop();
				System.out.println("------thread.isAlive()------" + thread.isAlive());

			}
		}

		@Override
		public void run() {
			i++;
			Thread.currentThread().setName(command + " 周期" + i);
			// getState reports on this Thread object, which is never started here, so it prints
			// NEW; the work itself runs on an executor thread.
			System.out.println(i + "--start=====" + getState());
			long et = System.currentTimeMillis();
			long st = et;
			try {

				// Only the first period looks at the one-shot future. If that task has neither
				// finished nor been cancelled, its recorded thread is stopped and the future is
				// cancelled.
				if (i == 1) {
					// 保证获取的第一个是周期执行
					if (singleFuture != null && !singleFuture.isCancelled() && !singleFuture.isDone()) {
						synchronized (this) {
							if (singleThread != null) {
								singleThread.stop();
								System.out.println("singleThread Timeout stop thread--" + thread.isAlive());
								singleThread = null;
							}
						}
						singleFuture.cancel(true);
					}
				}

				// A lastFuture that is not done means the previous period's inner task is still
				// running, so its thread is stopped and the future cancelled before a new one is
				// scheduled.
				if (lastFuture != null && !lastFuture.isCancelled() && !lastFuture.isDone()) {
					if (thread != null) {
						thread.stop();
						System.out.println(i + "--LoopTaskThread run Timeout stop thread--" + thread.isAlive());
						lastFuture.cancel(true);// 取消上一个任务 ，防止周期任务累加
						lastFuture = null;
						thread = null;
						System.out.println(i
								+ "--TaskResultOper.sendTaskResult(command.getExecId(),command.getExecType(),AgentCommand.RESULT_FAIL,本周期任务执行超时, , new Date(st),new Date(et), command.getIsLoop());");
					}
				}

				// Zero delay lets the inner task start as soon as an executor thread is free. Its
				// loop of about two billion iterations can outlast the 6000 ms period, which
				// drives the branch above.
				lastFuture = Common.scheduled.schedule(new Runnable() {
					public void run() {
						thread = Thread.currentThread();
						Thread.currentThread().setName(command + " 周期" + i);
						System.out.println(i + "---新周期的执行new AgentCommand(command).exec()");
						for (long j = 0; j <= 2000000000; j++) {
							if (j == 0 || j == 100 || j == 1000 || j == 10000 || j == 100000 || j == 1000000
									|| j == 2000000000)
								System.out.println(i + "--------" + j);
						}
					}
				}, 0, TimeUnit.MILLISECONDS);
				System.out.println(i + "--end=====" + getState());

				System.out.println(i + "--last=====" + getState());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}
