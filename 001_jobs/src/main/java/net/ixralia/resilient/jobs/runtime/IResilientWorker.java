package net.ixralia.resilient.jobs.runtime;

import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.resilient.jobs.model.ResilientJob;

/**
 * A resilient worker: owns one PGMQ queue and processes jobs durably. Instances
 * are produced by an IWorkerFactory registered in the
 * "net.ixralia.resilient.jobs.worker" extension point.
 */
public interface IResilientWorker {

	/** PGMQ queue name this worker consumes. */
	String queue();

	/** PGMQ visibility timeout, in seconds. */
	default int visibilityTimeoutSeconds() {
		// JobWorker extends this timeout every half of this value while process runs, so 300 means
		// every 150 s.
		return 300;
	}

	/** Process a single job. Throwing an exception triggers a durable retry. */
	void process(ResilientJob job);

	/** Hook called once the queue has been created, before consumption starts. */
	default void onStart(ResilientJobScheduler scheduler) {
	}

	/** Hook called after the consumer has been stopped. */
	default void onStop() {
	}
}
