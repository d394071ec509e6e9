/*
 * Callback variant of IResilientJobs; list hands its result to the AsyncHandler rather than
 * returning it.
 */
package net.ixralia.resilient.jobs.api;

import java.util.List;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.api.BMAsyncApi;

@BMAsyncApi(IResilientJobs.class)
public interface IResilientJobsAsync {

	void list(AsyncHandler<List<ResilientJobDescriptor>> handler);
}
