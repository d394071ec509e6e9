package net.ixralia.resilient.jobs.api.gwt.endpoint;

import net.ixralia.resilient.jobs.api.IResilientJobsAsync;
import net.ixralia.resilient.jobs.api.IResilientJobsPromise;

/**
 * Promisified async interface
 */
public class ResilientJobsEndpointPromise implements IResilientJobsPromise {

	private IResilientJobsAsync impl;

	public ResilientJobsEndpointPromise(IResilientJobsAsync impl) {
		this.impl = impl;
	}

	/**
	 * Bridges the callback API to a future. The returned future completes with the list on
	 * success, or exceptionally with the handler's throwable on failure.
	 */
	public java.util.concurrent.CompletableFuture<java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>> list() {
		java.util.concurrent.CompletableFuture<java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>> ret = new java.util.concurrent.CompletableFuture<>();
		net.ixralia.core.api.AsyncHandler<java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>> handler = new net.ixralia.core.api.AsyncHandler<java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>>() {
			public void success(java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor> v) {
				ret.complete(v);
			}

			public void failure(Throwable e) {
				ret.completeExceptionally(e);
			}
		};
		// The handler is built before the call, so completion also reaches ret if impl invokes the
		// handler synchronously.
		this.impl.list(handler);
		return ret;
	}
}
