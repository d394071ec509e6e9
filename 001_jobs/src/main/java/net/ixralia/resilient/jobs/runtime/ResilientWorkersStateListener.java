/*
 * Ties the resilient workers to the system lifecycle. In the core running state it builds one
 * shared scheduler, creates a worker from each contributed factory and starts a runtime for it. On
 * stopping, or on a soft reset, it stops all of them. start and stop are synchronized and check
 * the runtimes list, so a repeated event does nothing.
 */
package net.ixralia.resilient.jobs.runtime;

import java.util.ArrayList;
import java.util.List;

import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.eclipse.common.RunnableExtensionLoader;
import net.ixralia.lifecycle.helper.SoftReset;
import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.system.api.SystemState;
import net.ixralia.system.stateobserver.IStateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts every IResilientWorker on core-running and stops it on stopping. Each
 * worker is built from an IWorkerFactory contributed by any loaded plugin.
 */
public class ResilientWorkersStateListener implements IStateListener {

	private static final Logger logger = LoggerFactory.getLogger(ResilientWorkersStateListener.class);

	private static final String PLUGIN_ID = "net.ixralia.resilient.jobs";
	private static final String POINT_NAME = "worker";

	/**
	 * Null means stopped; non-null means start has already run.
	 */
	private List<ResilientWorkerRuntime> runtimes;
	private SoftReset.RegCleaner softResetCleaner;

	@Override
	public void stateChanged(SystemState state) {
		// Any other state is ignored.
		if (state == SystemState.CORE_STATE_RUNNING) {
			start();
		} else if (state == SystemState.CORE_STATE_STOPPING) {
			stop();
		}
	}

	private synchronized void start() {
		if (runtimes != null) {
			return;
		}
		ResilientJobScheduler scheduler = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource());
		runtimes = new ArrayList<>();

		List<IWorkerFactory> factories = loadFactories();
		for (IWorkerFactory factory : factories) {
			// A factory or runtime that throws is logged and skipped, and the remaining workers
			// still start.
			try {
				IResilientWorker worker = factory.create();
				ResilientWorkerRuntime runtime = new ResilientWorkerRuntime(worker, scheduler);
				runtime.start();
				runtimes.add(runtime);
				logger.info("Resilient worker started for queue {}", worker.queue());
			} catch (Exception e) {
				logger.error("Failed to start resilient worker from factory {}", factory.getClass().getName(), e);
			}
		}
		// A soft reset stops the workers as well; stop releases this registration again.
		softResetCleaner = SoftReset.register(this::stop);
	}

	private synchronized void stop() {
		// Released first and set to null, so a later call skips it even when no runtimes are left.
		if (softResetCleaner != null) {
			softResetCleaner.cleanup();
			softResetCleaner = null;
		}
		if (runtimes == null) {
			return;
		}
		// Each runtime is stopped separately so that one failure does not leave the others
		// running.
		for (ResilientWorkerRuntime runtime : runtimes) {
			try {
				runtime.stop();
			} catch (Exception e) {
				logger.error("Failed to stop resilient worker", e);
			}
		}
		runtimes = null;
		logger.info("Resilient workers stopped");
	}

	private static List<IWorkerFactory> loadFactories() {
		RunnableExtensionLoader<IWorkerFactory> loader = new RunnableExtensionLoader<>();
		// Loads the IWorkerFactory contributions of the net.ixralia.resilient.jobs.worker
		// extension point.
		return loader.loadExtensions(PLUGIN_ID, POINT_NAME, "worker", "class");
	}
}
