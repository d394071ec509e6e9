/*
 * Tests ResilientJobScheduler against a real database by calling it directly, with no worker
 * running. Each test schedules jobs and moves them through states by hand with nextMessage,
 * markRunning, commitSuccess, markFailed, scheduleRetry or cancelJob. It then checks both the job
 * row and whether a message can still be read from the queue. Much of the file covers coalescing:
 * a PENDING or RETRY job for the same queue, entity and domain gets its id returned again, while a
 * succeeded or cancelled one leads to a fresh job.
 */
package net.ixralia.resilient.jobs.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.UUID;

import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.pgqueue.pgmq.PgmqQueue;
import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.resilient.jobs.model.ResilientJob;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests for {@link ResilientJobScheduler}.
 */
public class ResilientJobSchedulerTests {

	private static final String QUEUE = "delete_user";
	private static final String OTHER_QUEUE = "other_job";
	private static final String ENTITY_ID = "user-uid-42";
	private static final String DOMAIN = "test.loc";
	/**
	 * Long enough that a message read once stays hidden for the rest of a test. A later
	 * nextMessage returning null therefore means no other visible message exists.
	 */
	private static final int VT_SECONDS = 30;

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
	void schedule_createsJobAndEnqueuesMessage() {
		UUID jobId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);

		ResilientJob job = scheduler.getJob(jobId);
		assertNotNull(job);
		assertEquals(ResilientJobStatus.PENDING, job.status());
		assertEquals(ENTITY_ID, job.entityId());
		assertEquals(DOMAIN, job.domainUid());

		// This read also hides the message for 30 s, which the later tests rely on.
		PgmqQueue.MsgResult msg = scheduler.nextMessage(QUEUE, VT_SECONDS);
		assertNotNull(msg);
		assertTrue(msg.msg().contains(jobId.toString()));
	}

	@Test
	void markRunning_updatesJobStatus() {
		UUID jobId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);

		scheduler.markRunning(jobId);

		assertEquals(ResilientJobStatus.RUNNING, scheduler.getJob(jobId).status());
	}

	@Test
	void commitSuccess_marksSuccessAndDeletesMessage() {
		UUID jobId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);
		PgmqQueue.MsgResult msg = scheduler.nextMessage(QUEUE, VT_SECONDS);

		scheduler.commitSuccess(QUEUE, msg.id(), jobId);

		assertEquals(ResilientJobStatus.SUCCESS, scheduler.getJob(jobId).status());
		assertNull(scheduler.nextMessage(QUEUE, VT_SECONDS));
	}

	@Test
	void markFailed_marksFailedAndDeletesMessage() {
		UUID jobId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);
		PgmqQueue.MsgResult msg = scheduler.nextMessage(QUEUE, VT_SECONDS);

		scheduler.markFailed(QUEUE, msg.id(), jobId, "permanent error");

		ResilientJob job = scheduler.getJob(jobId);
		assertEquals(ResilientJobStatus.FAILED, job.status());
		assertEquals("permanent error", job.error());
		// Message should be gone from the queue
		assertNull(scheduler.nextMessage(QUEUE, VT_SECONDS));
	}

	@Test
	void scheduleRetry_requeuesMessageAfterVisibilityTimeout() throws InterruptedException {
		int retryVtSeconds = 1;

		UUID jobId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);
		PgmqQueue.MsgResult msg = scheduler.nextMessage(QUEUE, VT_SECONDS);

		// Gives the retry a 1 s visibility timeout, which the 1500 ms sleep below is sized to
		// outlast.
		scheduler.scheduleRetry(QUEUE, msg.id(), jobId, retryVtSeconds, "transient error");

		// Status is RETRY, not yet visible
		assertEquals(ResilientJobStatus.RETRY, scheduler.getJob(jobId).status());
		// Null because the message is hidden until the retry timeout ends.
		assertNull(scheduler.nextMessage(QUEUE, VT_SECONDS));

		// Wait for VT to expire
		Thread.sleep(1500);

		// 1.5 s has passed against the 1 s retry timeout, so the same message can be read again.
		assertNotNull(scheduler.nextMessage(QUEUE, VT_SECONDS));
	}

	@Test
	void schedule_coalescesWithPendingJobForSameEntity() {
		UUID firstId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);
		// Captured so the test can show that the second schedule did not write to the existing
		// row.
		Date firstUpdatedAt = scheduler.getJob(firstId).updatedAt();

		UUID secondId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);

		// The already-PENDING job is reused: same id, single row, updated_at unchanged
		assertEquals(firstId, secondId);
		assertEquals(1, scheduler.getJobs(ENTITY_ID).size());
		assertEquals(firstUpdatedAt, scheduler.getJob(firstId).updatedAt());

		// Only one message was enqueued: the second call did not post again
		assertNotNull(scheduler.nextMessage(QUEUE, VT_SECONDS));
		// The first read hid the only message for 30 s. A second message would have been returned
		// here.
		assertNull(scheduler.nextMessage(QUEUE, VT_SECONDS));
	}

	@Test
	void schedule_coalescesWithRetryingJob() {
		UUID firstId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);
		PgmqQueue.MsgResult msg = scheduler.nextMessage(QUEUE, VT_SECONDS);
		// After this call the job is RETRY and its message is hidden for 30 s.
		scheduler.scheduleRetry(QUEUE, msg.id(), firstId, VT_SECONDS, "transient error");

		// A RETRY job is still live: new schedules coalesce onto it
		UUID secondId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);

		assertEquals(firstId, secondId);
		assertEquals(1, scheduler.getJobs(ENTITY_ID).size());
	}

	@Test
	void schedule_createsNewJobOncePreviousSucceeded() {
		UUID firstId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);
		PgmqQueue.MsgResult msg = scheduler.nextMessage(QUEUE, VT_SECONDS);
		scheduler.commitSuccess(QUEUE, msg.id(), firstId);

		// A terminal job no longer coalesces: a fresh row is created for a later change
		UUID secondId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);

		assertNotEquals(firstId, secondId);
		assertEquals(2, scheduler.getJobs(ENTITY_ID).size());
		assertNotNull(scheduler.nextMessage(QUEUE, VT_SECONDS));
	}

	@Test
	void schedule_createsNewJobOncePreviousCancelled() {
		UUID firstId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);
		// cancelJob takes the queue name as well as the job id.
		scheduler.cancelJob(firstId, QUEUE);

		// A CANCELLED job is not live: scheduling again creates a fresh job
		UUID secondId = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);

		assertNotEquals(firstId, secondId);
		assertEquals(ResilientJobStatus.PENDING, scheduler.getJob(secondId).status());
	}

	@Test
	void schedule_coalescesPerTypeAndDomain() {
		// A second queue has to exist, because scheduling into a missing queue fails, as the last
		// test shows.
		scheduler.ensureQueue(OTHER_QUEUE);
		UUID deleteUser = scheduler.schedule(QUEUE, ENTITY_ID, DOMAIN);

		// Same entity, different domain: distinct scope, creates a new job
		UUID otherDomain = scheduler.schedule(QUEUE, ENTITY_ID, "other.loc");
		// Same entity + domain, different job type: still two distinct changes
		UUID otherType = scheduler.schedule(OTHER_QUEUE, ENTITY_ID, DOMAIN);

		assertNotEquals(deleteUser, otherDomain);
		assertNotEquals(deleteUser, otherType);
		// Three rows: one for each distinct pair of queue and domain used above.
		assertEquals(3, scheduler.getJobs(ENTITY_ID).size());
	}

	@Test
	void cancelJob_refusesRunningUnknownAndBadQueue_changingNothing() {
		UUID running = scheduler.schedule(QUEUE, "running", DOMAIN);
		scheduler.markRunning(running);
		// A RUNNING job cannot be cancelled. The status check after it shows the refusal left the
		// row untouched.
		IllegalStateException runningError = assertThrows(IllegalStateException.class,
				() -> scheduler.cancelJob(running, QUEUE));
		assertEquals(ResilientJobStatus.RUNNING, scheduler.getJob(running).status());

		IllegalStateException unknownError = assertThrows(IllegalStateException.class,
				() -> scheduler.cancelJob(UUID.randomUUID(), QUEUE));
		// The two refusals use different messages, so callers can tell a running job from an
		// unknown id.
		assertNotEquals(runningError.getMessage(), unknownError.getMessage());

		// The cancel itself succeeds before the queue name is checked: the rollback must undo it.
		UUID pending = scheduler.schedule(QUEUE, "pending", DOMAIN);
		// The malformed queue name is rejected with IllegalArgumentException rather than
		// IllegalStateException.
		assertThrows(IllegalArgumentException.class, () -> scheduler.cancelJob(pending, "bad-queue; --"));
		assertEquals(ResilientJobStatus.PENDING, scheduler.getJob(pending).status());
		// The message is still readable, so the rolled-back cancel did not remove it either.
		assertNotNull(scheduler.nextMessage(QUEUE, VT_SECONDS));
	}

	@Test
	void scheduleIntoMissingQueue_failsAndLeavesNoRow() {
		// The empty result requires that a job row is not kept when enqueueing into the queue
		// fails.
		assertThrows(RuntimeException.class, () -> scheduler.schedule("no_such_queue", "orphan", DOMAIN));
		assertTrue(scheduler.getJobs("orphan").isEmpty());
	}
}
