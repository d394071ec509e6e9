/*
 * Drives a ResilientWorkersStateListener by hand through RUNNING and STOPPING and through a
 * SoftReset, and watches the workers it builds from this module's contributed factories through
 * static counters and lists, since the test never holds those workers. RecordingFactory's worker
 * records each start, stop and processed job, and whether its queue table existed at start;
 * FailingFactory throws on creation. Setup clears the statics before each test and teardown sends
 * STOPPING so no worker outlives a test.
 */
package net.ixralia.resilient.jobs.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.lifecycle.helper.SoftReset;
import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.resilient.jobs.model.ResilientJob;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;
import net.ixralia.resilient.jobs.runtime.IResilientWorker;
import net.ixralia.resilient.jobs.runtime.IWorkerFactory;
import net.ixralia.resilient.jobs.runtime.ResilientWorkersStateListener;
import net.ixralia.system.api.SystemState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Workers contributed in this module's plugin.xml, started and stopped by
 * ResilientWorkersStateListener as the platform's states change.
 */
public class WorkerPluginTests {

	static final String QUEUE = "plugin_worker";
	private static final String DOMAIN = "test.loc";

	/**
	 * Static because the listener, not the test, creates the workers; processing is asynchronous,
	 * as awaitSuccess polls for it, hence the atomic counter and copy-on-write lists.
	 */
	static final AtomicInteger starts = new AtomicInteger();
	static final AtomicInteger stops = new AtomicInteger();
	static final List<Boolean> queueExistedAtStart = new CopyOnWriteArrayList<>();
	static final List<ResilientJob> processed = new CopyOnWriteArrayList<>();

	public static class FailingFactory implements IWorkerFactory {
		@Override
		public IResilientWorker create() {
			// Throws on every call, letting the tests check that one broken factory does not keep
			// the other worker from starting.
			throw new IllegalStateException("broken plug-in");
		}
	}

	public static class RecordingFactory implements IWorkerFactory {
		@Override
		public IResilientWorker create() {
			return new IResilientWorker() {
				@Override
				public String queue() {
					return QUEUE;
				}

				@Override
				public void process(ResilientJob job) {
					processed.add(job);
				}

				@Override
				public void onStart(ResilientJobScheduler scheduler) {
					// Records whether pgmq's table for the queue exists by the time onStart runs.
					queueExistedAtStart.add(queueExists());
					starts.incrementAndGet();
				}

				@Override
				public void onStop() {
					stops.incrementAndGet();
				}
			};
		}
	}

	private final ResilientWorkersStateListener listener = new ResilientWorkersStateListener();
	private ResilientJobScheduler scheduler;

	@BeforeEach
	void before() throws Exception {
		JdbcTestHelper.getInstance().beforeTest();
		starts.set(0);
		stops.set(0);
		queueExistedAtStart.clear();
		processed.clear();
		scheduler = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource());
	}

	@AfterEach
	void after() throws Exception {
		listener.stateChanged(SystemState.CORE_STATE_STOPPING);
		JdbcTestHelper.getInstance().afterTest();
	}

	@Test
	void running_startsContributedWorkersOnce_skippingAFailingFactory() throws Exception {
		listener.stateChanged(SystemState.CORE_STATE_RUNNING);
		// A single true: only the recording worker started, the failing factory was skipped, and
		// the queue was created before onStart.
		assertEquals(List.of(true), queueExistedAtStart);

		UUID id = scheduler.schedule(QUEUE, "entity", DOMAIN);
		awaitSuccess(id);
		assertEquals(id, processed.get(0).id());

		// A second RUNNING while already running starts nothing new, so starts stays 1.
		listener.stateChanged(SystemState.CORE_STATE_RUNNING);
		assertEquals(1, starts.get());
	}

	@Test
	void stoppingAndSoftReset_endConsumption_andRunningStartsAfresh() throws Exception {
		listener.stateChanged(SystemState.CORE_STATE_RUNNING);
		listener.stateChanged(SystemState.CORE_STATE_STOPPING);
		assertEquals(1, stops.get());
		UUID afterStop = scheduler.schedule(QUEUE, "after-stop", DOMAIN);
		// A job scheduled after STOPPING is not consumed.
		assertStaysPending(afterStop);

		listener.stateChanged(SystemState.CORE_STATE_RUNNING);
		// RUNNING after STOPPING starts a fresh worker, which then runs the job queued while
		// stopped.
		assertEquals(2, starts.get());
		awaitSuccess(afterStop);

		// SoftReset.run() also stops the worker, raising stops to 2, and jobs scheduled afterwards
		// stay pending.
		SoftReset.run();
		assertEquals(2, stops.get());
		assertStaysPending(scheduler.schedule(QUEUE, "after-reset", DOMAIN));
	}

	/**
	 * Waits a fixed 1.5 s, then checks the job is still PENDING and never reached process.
	 */
	private void assertStaysPending(UUID id) throws InterruptedException {
		Thread.sleep(1500);
		assertEquals(ResilientJobStatus.PENDING, scheduler.getJob(id).status());
		assertTrue(processed.stream().noneMatch(job -> job.id().equals(id)));
	}

	/**
	 * Polls every 100 ms for about 10 s; the failure message carries the job's last stored state.
	 */
	private void awaitSuccess(UUID id) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (scheduler.getJob(id).status() == ResilientJobStatus.SUCCESS) {
				return;
			}
			Thread.sleep(100);
		}
		fail("Job " + id + " did not succeed: " + scheduler.getJob(id));
	}

	/**
	 * to_regclass yields null rather than an error for a missing table, so the query gives false;
	 * SQLException is wrapped because the calling onStart throws no checked exceptions.
	 */
	private static boolean queueExists() {
		try (Connection c = JdbcActivator.getInstance().getDataSource().getConnection();
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT to_regclass('pgmq.q_" + QUEUE + "') IS NOT NULL")) {
			rs.next();
			return rs.getBoolean(1);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
