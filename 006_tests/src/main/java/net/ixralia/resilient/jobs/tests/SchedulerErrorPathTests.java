package net.ixralia.resilient.jobs.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Error paths of ResilientJobScheduler: each failure raises its own error and its transaction
 * leaves nothing changed.
 */
public class SchedulerErrorPathTests {

	private static final String QUEUE = "cancel_test";
	private static final String DOMAIN = "test.loc";

	private ResilientJobScheduler scheduler;

	@BeforeEach
	void before() throws Exception {
		JdbcTestHelper.getInstance().beforeTest();
		scheduler = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource());
		scheduler.ensureQueue(QUEUE);
	}

	@AfterEach
	void after() throws Exception {
		JdbcTestHelper.getInstance().afterTest();
	}

	@Test
	void cancelJob_refusesRunningUnknownAndBadQueue_changingNothing() {
		UUID running = scheduler.schedule(QUEUE, "running", DOMAIN);
		scheduler.markRunning(running);
		IllegalStateException runningError = assertThrows(IllegalStateException.class,
				() -> scheduler.cancelJob(running, QUEUE));
		assertEquals(ResilientJobStatus.RUNNING, scheduler.getJob(running).status());

		IllegalStateException unknownError = assertThrows(IllegalStateException.class,
				() -> scheduler.cancelJob(UUID.randomUUID(), QUEUE));
		assertNotEquals(runningError.getMessage(), unknownError.getMessage());

		// The cancel itself succeeds before the queue name is checked: the rollback must undo it.
		UUID pending = scheduler.schedule(QUEUE, "pending", DOMAIN);
		assertThrows(IllegalArgumentException.class, () -> scheduler.cancelJob(pending, "bad-queue; --"));
		assertEquals(ResilientJobStatus.PENDING, scheduler.getJob(pending).status());
		assertNotNull(scheduler.nextMessage(QUEUE, 30));
	}

	@Test
	void scheduleIntoMissingQueue_failsAndLeavesNoRow() {
		assertThrows(RuntimeException.class, () -> scheduler.schedule("no_such_queue", "orphan", DOMAIN));
		assertTrue(scheduler.getJobs("orphan").isEmpty());
	}
}
