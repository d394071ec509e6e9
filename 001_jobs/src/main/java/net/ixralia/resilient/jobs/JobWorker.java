/*
 * Runs a bounded consumer for one PGMQ queue. Each message holds a job id, and the worker loads
 * that job, marks it running and passes it to a caller-supplied handler on a two-thread pool. A
 * queue listener starts a drain loop that reserves messages only while a semaphore slot is free,
 * so reading pauses when both threads are busy and resumes as jobs finish. While a handler runs, a
 * scheduled heartbeat keeps moving the message's visibility timeout forward. Success commits the
 * message, and an exception reschedules it with exponential backoff.
 */
package net.ixralia.resilient.jobs;

import com.google.common.annotations.VisibleForTesting;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.ixralia.pgqueue.IQueueListener;
import net.ixralia.pgqueue.pgmq.PgmqQueue;
import net.ixralia.resilient.jobs.model.ResilientJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobWorker {

	private static final Logger logger = LoggerFactory.getLogger(JobWorker.class);

	/**
	 * Backoff for the first retry; processMessage doubles it for each later attempt.
	 */
	private static final int DEFAULT_BASE_BACKOFF_SECONDS = 30;
	private static final int MAX_BACKOFF_SECONDS = 86400; // 24h
	/**
	 * Used for both the pool size and the semaphore permits, so at most two reserved messages are
	 * in progress at once.
	 */
	private static final int THREAD_POOL_SIZE = 2;
	/**
	 * Default visibility timeout, in seconds, set when a message is reserved and again at each
	 * heartbeat.
	 */
	private static final int VT_SECONDS = 300;

	private final ResilientJobScheduler scheduler;
	private final String queueName;
	private final Consumer<ResilientJob> handler;
	private final ExecutorService threadPool;
	private final Semaphore slots;
	private final ScheduledExecutorService heartbeatExecutor;
	private final int vtSeconds;
	private final int baseBackoffSeconds;
	/**
	 * Zero makes start use the one-argument createListener; a positive value is passed as the
	 * listener's maximum polling interval in milliseconds.
	 */
	private final int notificationMaxPollingMs;
	private IQueueListener listener;

	public JobWorker(ResilientJobScheduler scheduler, String queueName, Consumer<ResilientJob> handler) {
		this(scheduler, queueName, handler, VT_SECONDS, DEFAULT_BASE_BACKOFF_SECONDS);
	}

	public JobWorker(ResilientJobScheduler scheduler, String queueName, Consumer<ResilientJob> handler,
			int vtSeconds) {
		this(scheduler, queueName, handler, vtSeconds, DEFAULT_BASE_BACKOFF_SECONDS);
	}

	@VisibleForTesting
	public JobWorker(ResilientJobScheduler scheduler, String queueName, Consumer<ResilientJob> handler, int vtSeconds,
			int baseBackoffSeconds) {
		this(scheduler, queueName, handler, vtSeconds, baseBackoffSeconds, 0);
	}

	@VisibleForTesting
	public JobWorker(ResilientJobScheduler scheduler, String queueName, Consumer<ResilientJob> handler, int vtSeconds,
			int baseBackoffSeconds, int notificationMaxPollingMs) {
		this.scheduler = scheduler;
		this.queueName = queueName;
		this.handler = handler;
		this.vtSeconds = vtSeconds;
		this.baseBackoffSeconds = baseBackoffSeconds;
		this.notificationMaxPollingMs = notificationMaxPollingMs;
		this.threadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		this.slots = new Semaphore(THREAD_POOL_SIZE);
		this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
	}

	public void start() {
		this.listener = (notificationMaxPollingMs > 0)
				? scheduler.createListener(queueName, notificationMaxPollingMs)
				: scheduler.createListener(queueName);
		// Each notification drains the queue: nextMessage blocks until a slot is free and returns
		// null when nothing is left, which ends the loop until the next notification.
		listener.start(() -> {
			PgmqQueue.MsgResult msg;
			while ((msg = nextMessage()) != null) {
				final PgmqQueue.MsgResult current = msg;
				threadPool.submit(() -> {
					try {
						processMessage(current);
					} catch (Exception e) {
						logger.error("message {} of queue {} failed: {}", current.id(), queueName, e.getMessage(), e);
					} finally {
						// Returns the slot taken in nextMessage on every outcome, so the drain
						// loop can reserve another message.
						slots.release();
					}
				});
			}
		});
	}

	@VisibleForTesting
	public int threadPoolQueueSize() {
		return ((ThreadPoolExecutor) threadPool).getQueue().size();
	}

	/**
	 * Closes the listener first so no new messages are dispatched, then waits up to 60 seconds for
	 * running jobs before interrupting them.
	 */
	public void stop() {
		if (listener != null) {
			listener.close();
		}
		threadPool.shutdown();
		try {
			if (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
				threadPool.shutdownNow();
			}
		} catch (InterruptedException e) {
			threadPool.shutdownNow();
			Thread.currentThread().interrupt();
		}
		// Shut down after the pool, so jobs still running keep their heartbeat.
		heartbeatExecutor.shutdownNow();
	}

	/** Blocks until a thread slot is available, then sets the VT and returns the message. */
	private PgmqQueue.MsgResult nextMessage() {
		try {
			slots.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		PgmqQueue.MsgResult result = null;
		try {
			result = scheduler.nextMessage(queueName, vtSeconds);
		} finally {
			// Nothing was reserved, or the read failed, so the slot goes back and the caller's loop ends.
			if (result == null) {
				slots.release();
			}
		}
		return result;
	}

	private void processMessage(PgmqQueue.MsgResult msg) {
		// The payload is the job id as a JSON string, so its quotes are stripped. A malformed id
		// throws before any heartbeat starts, and the task wrapper in start logs it.
		UUID jobId = UUID.fromString(msg.msg().replaceAll("\"", ""));
		ResilientJob job = scheduler.getJob(jobId);
		if (job == null) {
			logger.warn("job {} not found in t_resilient_jobs, discarding message {}", jobId, msg.id());
			scheduler.discardMessage(queueName, msg.id());
			return;
		}

		// When markRunning returns false, the job is treated as cancelled and its message is
		// committed without calling the handler.
		if (!scheduler.markRunning(jobId)) {
			logger.info("job {} was cancelled before processing, discarding message {}", jobId, msg.id());
			scheduler.discardMessage(queueName, msg.id());
			return;
		}

		// Heartbeat: extend VT every half-VT interval to prevent re-delivery while processing
		int heartbeatInterval = Math.max(1, vtSeconds / 2);
		ScheduledFuture<?> heartbeat = heartbeatExecutor.scheduleAtFixedRate(
				() -> {
					// An exception would cancel every later extension, so it is logged here.
					try {
						scheduler.extendVt(queueName, msg.id(), vtSeconds);
					} catch (Exception e) {
						logger.warn("heartbeat of job {} failed: {}", jobId, e.getMessage());
					}
				},
				heartbeatInterval, heartbeatInterval, TimeUnit.SECONDS);

		try {
			handler.accept(job);
			scheduler.commitSuccess(queueName, msg.id(), jobId);
		} catch (Exception e) {
			// With base 30, attempt 0 gives nextAttempt 1 and 30 s, and attempt 3 gives 30 << 3 =
			// 240 s. The shift stops at 10 (30 × 1024 = 30720 s), and the result is capped at
			// 86400 s.
			int nextAttempt = job.attempt() + 1;
			int backoff = Math.min(baseBackoffSeconds << Math.min(nextAttempt - 1, 10), MAX_BACKOFF_SECONDS);
			logger.error("job {} failed (attempt {}), retry in {}s: {}", jobId, nextAttempt, backoff, e.getMessage(), e);
			scheduler.scheduleRetry(queueName, msg.id(), jobId, backoff, e.getMessage());
		} finally {
			// Runs on every outcome so the heartbeat does not outlive the job; false lets an
			// extension that is already running finish.
			heartbeat.cancel(false);
		}
	}
}
