package net.ixralia.resilient.jobs.runtime;

import net.ixralia.resilient.jobs.JobWorker;
import net.ixralia.resilient.jobs.ResilientJobScheduler;

/**
 * Runs one IResilientWorker: ensures its PGMQ queue exists, lets it prepare,
 * then consumes its jobs through a JobWorker.
 */
public final class ResilientWorkerRuntime {

	private final IResilientWorker worker;
	private final ResilientJobScheduler scheduler;
	private JobWorker jobWorker;

	public ResilientWorkerRuntime(IResilientWorker worker, ResilientJobScheduler scheduler) {
		this.worker = worker;
		this.scheduler = scheduler;
	}

	public void start() {
		// The queue is created before onStart and before consumption, so the hook can already use
		// it.
		scheduler.ensureQueue(worker.queue());
		worker.onStart(scheduler);
		jobWorker = new JobWorker(scheduler, worker.queue(), worker::process, worker.visibilityTimeoutSeconds());
		jobWorker.start();
	}

	public void stop() {
		if (jobWorker != null) {
			jobWorker.stop();
			// Cleared so a second stop does not stop the same JobWorker twice. onStop still runs
			// every time.
			jobWorker = null;
		}
		worker.onStop();
	}
}
