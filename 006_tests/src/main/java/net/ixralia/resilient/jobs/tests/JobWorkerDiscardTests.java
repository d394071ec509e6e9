/*
 * Each test puts one message on the queue whose job either does not exist or has been set
 * CANCELLED, starts a JobWorker whose handler only counts calls, waits until pgmq's table for the
 * queue is empty and checks the count stayed zero. The worker is built in setup but started only
 * inside each test, after its message is in place, and teardown stops it.
 */
package net.ixralia.resilient.jobs.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.pgqueue.pgmq.PgmqQueue;
import net.ixralia.repository.provider.RepositoryProvider;
import net.ixralia.resilient.jobs.JobWorker;
import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;
import net.ixralia.resilient.jobs.repository.IResilientJobRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A running JobWorker discards a message whose job is missing or can no longer run: the handler
 * never sees it and the message is gone.
 */
public class JobWorkerDiscardTests {

	private static final String QUEUE = "discard_test";

	private ResilientJobScheduler scheduler;
	private JobWorker worker;
	private final AtomicInteger handled = new AtomicInteger();

	@BeforeEach
	void before() throws Exception {
		JdbcTestHelper.getInstance().beforeTest();
		scheduler = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource());
		scheduler.ensureQueue(QUEUE);
		// handled belongs to the test instance, and JUnit Jupiter makes a new instance per test,
		// so each test starts counting from zero.
		worker = new JobWorker(scheduler, QUEUE, job -> handled.incrementAndGet());
	}

	@AfterEach
	void after() throws Exception {
		worker.stop();
		JdbcTestHelper.getInstance().afterTest();
	}

	@Test
	void messageOfMissingJob_isDiscarded() throws Exception {
		// Pushes straight to pgmq, bypassing the scheduler, with a random UUID string that no
		// scheduled job has, so no job row exists for the message.
		new PgmqQueue(JdbcActivator.getInstance().getDataSource()).push(QUEUE, UUID.randomUUID().toString());
		worker.start();
		awaitQueueEmpty();
		assertEquals(0, handled.get());
	}

	@Test
	void messageOfCancelledJob_isDiscarded() throws Exception {
		// Cancelling after scheduling means the job's message is already queued when the worker
		// starts.
		UUID id = scheduler.schedule(QUEUE, "cancelled", "test.loc");
		RepositoryProvider.instance(IResilientJobRepository.class,
				ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM).getContext())
				.updateStatus(id, ResilientJobStatus.CANCELLED, null);
		worker.start();
		awaitQueueEmpty();
		assertEquals(0, handled.get());
		// Discarding leaves the stored status CANCELLED rather than moving it on.
		assertEquals(ResilientJobStatus.CANCELLED, scheduler.getJob(id).status());
	}

	/**
	 * Counts the rows of pgmq's table for the queue, q_ plus the queue name, every 100 ms for up
	 * to 10 s on one connection and statement; returns at zero and fails the test once the
	 * deadline passes.
	 */
	private void awaitQueueEmpty() throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		try (Connection c = JdbcActivator.getInstance().getDataSource().getConnection();
				Statement st = c.createStatement()) {
			while (System.currentTimeMillis() < deadline) {
				try (ResultSet rs = st.executeQuery("SELECT count(*) FROM pgmq.q_" + QUEUE)) {
					rs.next();
					if (rs.getInt(1) == 0) {
						return;
					}
				}
				Thread.sleep(100);
			}
		}
		fail("The message was not discarded");
	}
}
