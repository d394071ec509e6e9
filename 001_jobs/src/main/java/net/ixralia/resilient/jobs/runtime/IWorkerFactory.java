package net.ixralia.resilient.jobs.runtime;

/**
 * Builds an IResilientWorker. Each implementation is registered in the
 * "net.ixralia.resilient.jobs.worker" extension point and called once at
 * startup.
 */
public interface IWorkerFactory {

	/** Creates a new worker instance. */
	IResilientWorker create();
}
