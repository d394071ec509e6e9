/*
 * Integration tests that run a JobWorker against a real queue-backed scheduler and check how it
 * behaves when all its slots are busy or when scheduler calls fail. Each test gives the worker a
 * consumer that blocks on latches, so the test decides when jobs finish. It starts the worker,
 * schedules jobs, then polls the job table through awaitJobTermination until SUCCESS or FAILED.
 * Several tests subclass ResilientJobScheduler so that chosen calls throw and the worker's
 * recovery paths run. Two helpers count rows directly in the pgmq.q_ table to see whether a
 * message is present, or is hidden by its visibility timeout.
 */
package net.ixralia.resilient.jobs.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.pgqueue.pgmq.PgmqQueue;
import net.ixralia.resilient.jobs.JobWorker;
import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.resilient.jobs.model.ResilientJob;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class JobWorkerBackpressureTests {

	/**
	 * Also forms the table name pgmq.q_worker_test, which the two count helpers query.
	 */
	private static final String QUEUE = "worker_test";
	private static final String DOMAIN = "test.loc";
	/**
	 * The number of jobs the tests keep blocked at once. The tests rely on this many jobs filling
	 * every worker slot, so that any further message must wait.
	 */
	private static final int THREAD_POOL_SIZE = 2;

	private ResilientJobScheduler scheduler;
	/**
	 * Kept in a field so that after() can stop it. It stays null if a test never creates a worker.
	 */
	private JobWorker worker;

	@BeforeEach
	void before() throws Exception {
		// Prepares the database before the scheduler is built on its data source. ensureQueue then
		// creates the queue that every test posts to.
		JdbcTestHelper.getInstance().beforeTest();
		scheduler = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource());
		scheduler.ensureQueue(QUEUE);
	}

	@AfterEach
	void after() throws Exception {
		// The worker is stopped before the database teardown so that its threads no longer read or
		// update rows while they are being cleared.
		if (worker != null) {
			worker.stop();
		}
		JdbcTestHelper.getInstance().afterTest();
	}

	@Test
	void messagesPostedWhilePoolSaturated_areAllProcessed() throws InterruptedException {
		CountDownLatch releaseHoldingTasks = new CountDownLatch(1);
		CountDownLatch holdingTasksStarted = new CountDownLatch(THREAD_POOL_SIZE);

		// Only jobs named holding- block. Each counts down when it starts and then waits up to 15
		// s for release, which bounds the test if release never comes. The quick- jobs return at
		// once.
		Consumer<ResilientJob> consumer = job -> {
			if (job.entityId().startsWith("holding-")) {
				holdingTasksStarted.countDown();
				try {
					releaseHoldingTasks.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so that code further up the worker thread can
					// still see the interruption.
					Thread.currentThread().interrupt();
				}
			}
		};

		worker = new JobWorker(scheduler, QUEUE, consumer);
		worker.start();

		// Phase 1: schedule THREAD_POOL_SIZE holding messages — fill the entire pool
		List<UUID> holdingUuids = new ArrayList<>();
		for (int i = 0; i < THREAD_POOL_SIZE; i++) {
			holdingUuids.add(scheduler.schedule(QUEUE, "holding-" + i, DOMAIN));
		}
		// Phase 2 only proves something if the slots are really full. Without this wait, the quick
		// messages could be taken before the holding jobs start.
		assertTrue(holdingTasksStarted.await(10, TimeUnit.SECONDS), "All " + THREAD_POOL_SIZE
				+ " holding jobs must be running");

		// Phase 2: schedule THREAD_POOL_SIZE quick messages while the pool is full
		List<UUID> quickUuids = new ArrayList<>();
		for (int i = 0; i < THREAD_POOL_SIZE; i++) {
			quickUuids.add(scheduler.schedule(QUEUE, "quick-" + i, DOMAIN));
		}

		// Phase 3: release holding tasks
		releaseHoldingTasks.countDown();

		// awaitJobTermination fails the test itself if a job is not SUCCESS or FAILED within 15 s.
		// The assertion then narrows the outcome to SUCCESS.
		for (UUID uuid : holdingUuids) {
			awaitJobTermination(uuid);
			assertEquals(ResilientJobStatus.SUCCESS, scheduler.getJob(uuid).status());
		}

		// These messages were posted while no slot was free. They reach SUCCESS only if the worker
		// reads the queue again once slots are released, instead of losing them.
		for (UUID uuid : quickUuids) {
			awaitJobTermination(uuid);
			assertEquals(ResilientJobStatus.SUCCESS, scheduler.getJob(uuid).status(),
					"Message posted while pool was saturated must be processed");
		}
	}

	@Test
	void messageN1_remainsInPGMQ_whilePoolSaturated() throws InterruptedException {
		CountDownLatch releaseHoldingTasks = new CountDownLatch(1);
		CountDownLatch holdingTasksStarted = new CountDownLatch(THREAD_POOL_SIZE);

		Consumer<ResilientJob> consumer = job -> {
			if (job.entityId().startsWith("holding-")) {
				holdingTasksStarted.countDown();
				try {
					releaseHoldingTasks.await(15, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};

		// This test uses the same consumer as the previous one, so the two holding jobs fill the
		// slots in the same way.
		worker = new JobWorker(scheduler, QUEUE, consumer);
		worker.start();

		// Fill the entire pool
		for (int i = 0; i < THREAD_POOL_SIZE; i++) {
			scheduler.schedule(QUEUE, "holding-" + i, DOMAIN);
		}

		// Wait until all THREAD_POOL_SIZE holding tasks are actively running
		assertTrue(holdingTasksStarted.await(10, TimeUnit.SECONDS), "All " + THREAD_POOL_SIZE
				+ " holding tasks must be running");

		// Posted only after every slot is held. The checks that follow require that the worker has
		// not read it yet: the row is still PENDING, nothing waits in the executor's own queue,
		// and the message row still exists.
		UUID extraJobUuid = scheduler.schedule(QUEUE, "extra-1", DOMAIN);

		// Job is still PENDING — not yet touched by the worker
		assertEquals(ResilientJobStatus.PENDING, scheduler.getJob(extraJobUuid).status(),
				"Extra job must remain PENDING while pool is saturated");

		// The thread pool internal queue must be empty while the pool is saturated
		assertEquals(0, worker.threadPoolQueueSize(),
				"Semaphore must block before submit() — thread pool internal queue must be empty");

		// Message is still visible in PGMQ
		assertEquals(1, countMessagesInPGMQ(extraJobUuid),
				"Message must be visible in PGMQ (queue.next() not called yet, no VT-lock)");

		// Release holding tasks so the extra job can be dispatched
		releaseHoldingTasks.countDown();

		// Release happens first, so this wait measures only how quickly the worker picks the
		// message up once a slot frees.
		awaitJobTermination(extraJobUuid);
		assertEquals(ResilientJobStatus.SUCCESS, scheduler.getJob(extraJobUuid).status());
	}

	@Test
	void heartbeat_extendsVt_whileJobIsRunning() throws InterruptedException {
		int vtSeconds = 2; // short VT to make the test fast
		CountDownLatch jobStarted = new CountDownLatch(1);
		CountDownLatch unblockHandler = new CountDownLatch(1);

		Consumer<ResilientJob> consumer = job -> {
			jobStarted.countDown();
			try {
				unblockHandler.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};

		// The extra argument sets the visibility timeout the worker uses, here 2 s.
		worker = new JobWorker(scheduler, QUEUE, consumer, vtSeconds);
		worker.start();

		UUID uuid = scheduler.schedule(QUEUE, "heartbeat-test", DOMAIN);
		assertTrue(jobStarted.await(5, TimeUnit.SECONDS), "Job must start processing");

		// The sleep lasts vt + 1 = 3 s, so the 2 s lock taken at read time has run out. A row that
		// still has vt > now() can only come from an extension made while the handler was blocked.
		Thread.sleep((vtSeconds + 1) * 1000L);

		// After VT has elapsed once, message must still be VT-locked → heartbeat extended it
		assertEquals(1, countVtLockedMessagesInPGMQ(uuid), "Heartbeat must have extended VT"
				+ " — message must remain VT-locked after initial VT expiry");

		unblockHandler.countDown();
		awaitJobTermination(uuid);
		assertEquals(ResilientJobStatus.SUCCESS, scheduler.getJob(uuid).status());
	}

	@Test
	void failingHandler_retriesViaSetVt_andEventuallySucceeds() throws InterruptedException {
		// Short timings so the retry happens quickly in the test
		int vtSeconds = 300;
		// getAndSet makes only the first call see true and throw. Every later call counts down, so
		// exactly one failure comes before a success.
		AtomicBoolean firstCall = new AtomicBoolean(true);
		CountDownLatch secondCallDone = new CountDownLatch(1);

		Consumer<ResilientJob> consumer = job -> {
			if (firstCall.getAndSet(false)) {
				throw new RuntimeException("Simulated first attempt failure");
			}
			secondCallDone.countDown();
		};

		// The 15 s wait below leaves time for the failed message to become visible again and be
		// read once more.
		worker = new JobWorker(scheduler, QUEUE, consumer, vtSeconds, 1, 500);
		worker.start();

		UUID uuid = scheduler.schedule(QUEUE, "retry-entity", DOMAIN);

		assertTrue(secondCallDone.await(15, TimeUnit.SECONDS), "Worker must re-consume the message after set_vt backoff"
				+ " (PgmqListener polling fallback)");

		// Success is recorded after the handler returns — poll until terminal
		awaitJobTermination(uuid);

		ResilientJob job = scheduler.getJob(uuid);
		assertEquals(ResilientJobStatus.SUCCESS, job.status());
		// The attempt count includes the failed run. One failure followed by one success gives 2.
		assertEquals(2, job.attempt(), "attempt must equal 2 — one failed attempt + one successful attempt");
	}

	@Test
	void heartbeat_goesOnAfterAFailedExtension() throws InterruptedException {
		AtomicBoolean firstExtension = new AtomicBoolean(true);
		// Only the first extendVt throws; later calls go to the real scheduler. Only the worker
		// uses this instance. The test still schedules jobs and reads their status through the
		// plain scheduler field.
		ResilientJobScheduler flaky = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource()) {
			@Override
			public void extendVt(String queueName, long msgId, int vtSeconds) {
				if (firstExtension.getAndSet(false)) {
					throw new IllegalStateException("transient database error");
				}
				super.extendVt(queueName, msgId, vtSeconds);
			}
		};
		AtomicInteger runs = new AtomicInteger();
		CountDownLatch unblockHandler = new CountDownLatch(1);
		Consumer<ResilientJob> consumer = job -> {
			// Counts handler starts. A second start would mean the message became visible and was
			// read again while the first run was still blocked.
			runs.incrementAndGet();
			try {
				unblockHandler.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};

		// A vt of 3 s gives a 1 s heartbeat, so the next extension comes well before the vt ends;
		// 200 ms polling would take the message again soon after it.
		worker = new JobWorker(flaky, QUEUE, consumer, 3, 30, 200);
		worker.start();
		UUID uuid = scheduler.schedule(QUEUE, "flaky-heartbeat", DOMAIN);
		// 5 s is longer than the 3 s vt. If the heartbeat stopped after the failed extension, the
		// message would reappear, polling would read it again, and runs would be 2.
		Thread.sleep(5000);

		assertEquals(1, runs.get(), "The message must stay hidden after one failed extension");
		unblockHandler.countDown();
		awaitJobTermination(uuid);
		assertEquals(ResilientJobStatus.SUCCESS, scheduler.getJob(uuid).status());
	}

	@Test
	void failedReads_giveTheirSlotsBack() throws InterruptedException {
		AtomicInteger reads = new AtomicInteger();
		// The first THREAD_POOL_SIZE reads throw. If each failed read kept the slot it took, two
		// failures would use up both slots and the job would never run, so awaitJobTermination
		// would fail.
		ResilientJobScheduler flaky = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource()) {
			@Override
			public PgmqQueue.MsgResult nextMessage(String queueName, int vtSeconds) {
				if (reads.incrementAndGet() <= THREAD_POOL_SIZE) {
					throw new IllegalStateException("transient database error");
				}
				return super.nextMessage(queueName, vtSeconds);
			}
		};

		worker = new JobWorker(flaky, QUEUE, job -> {
		}, 300, 30, 200);
		worker.start();
		UUID uuid = scheduler.schedule(QUEUE, "after-failed-reads", DOMAIN);

		awaitJobTermination(uuid);
		assertEquals(ResilientJobStatus.SUCCESS, scheduler.getJob(uuid).status());
	}

	@Test
	void failureOutsideTheHandler_isLogged() throws InterruptedException {
		// markRunning always throws, so the handler is never reached and the log is the only trace
		// of the failure.
		ResilientJobScheduler failing = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource()) {
			@Override
			public boolean markRunning(UUID jobId) {
				throw new IllegalStateException("markRunning failed");
			}
		};
		// slf4j-simple writes to the current System.err.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream original = System.err;
		// Autoflush is on, so each write reaches the buffer at once and the loop below can see it.
		System.setErr(new PrintStream(err, true));
		try {
			worker = new JobWorker(failing, QUEUE, job -> {
			});
			worker.start();
			scheduler.schedule(QUEUE, "unmarked", DOMAIN);
			// Checks every 100 ms for up to 10 s and stops as soon as the text appears. The
			// assertion below makes the final decision.
			long deadline = System.currentTimeMillis() + 10_000;
			while (!err.toString().contains("markRunning failed") && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally, so later tests log to the real stream even if the wait throws.
			System.setErr(original);
		}
		assertTrue(err.toString().contains("markRunning failed"), "The failure must be logged");
	}

	private long countVtLockedMessagesInPGMQ(UUID uuid) {
		// #>> '{}' gives the stored JSON value as text, so a row matches when its message is the
		// job UUID as a JSON string. vt > now() keeps only rows that are currently hidden.
		String sql = "SELECT count(*) FROM pgmq.q_" + QUEUE + " WHERE message #>> '{}' = ? AND vt > now()";
		try (Connection c = JdbcActivator.getInstance().getDataSource().getConnection();
				PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, uuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				// count(*) always returns exactly one row, so next() is not checked.
				rs.next();
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Polls every 200 ms for up to 15 s. PENDING, RUNNING, RETRY or a missing job keep it waiting.
	 * On timeout it fails with the job's last state in the message.
	 */
	private void awaitJobTermination(UUID uuid) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15_000;
		while (System.currentTimeMillis() < deadline) {
			ResilientJob job = scheduler.getJob(uuid);
			if (job != null && (job.status() == ResilientJobStatus.SUCCESS || job.status() == ResilientJobStatus.FAILED)) {
				return;
			}
			Thread.sleep(200);
		}
		fail("Job " + uuid + " did not terminate in time, status: " + scheduler.getJob(uuid));
	}

	private long countMessagesInPGMQ(UUID uuid) {
		// Same query as countVtLockedMessagesInPGMQ but without the vt filter, so it counts the
		// message whether or not it is hidden.
		String sql = "SELECT count(*) FROM pgmq.q_" + QUEUE + " WHERE message #>> '{}' = ?";
		try (Connection c = JdbcActivator.getInstance().getDataSource().getConnection();
				PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, uuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
