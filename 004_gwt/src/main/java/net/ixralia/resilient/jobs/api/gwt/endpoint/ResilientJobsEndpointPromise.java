/*
 * Adapts a callback-style IResilientJobsAsync to the promise interface: each call wraps a
 * CompletableFuture in an AsyncHandler and hands that handler to the wrapped implementation.
 */
package net.ixralia.resilient.jobs.api.gwt.endpoint;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.resilient.jobs.api.IResilientJobsAsync;
import net.ixralia.resilient.jobs.api.IResilientJobsPromise;
import net.ixralia.resilient.jobs.api.ResilientJobDescriptor;

/**
 * Promisified async interface
 */
public class ResilientJobsEndpointPromise implements IResilientJobsPromise {

	private IResilientJobsAsync impl;

	public ResilientJobsEndpointPromise(IResilientJobsAsync impl) {
		this.impl = impl;
	}

	public CompletableFuture<List<ResilientJobDescriptor>> list() {
		CompletableFuture<List<ResilientJobDescriptor>> ret = new CompletableFuture<>();
		AsyncHandler<List<ResilientJobDescriptor>> handler = new AsyncHandler<List<ResilientJobDescriptor>>() {
			public void success(List<ResilientJobDescriptor> v) {
				ret.complete(v);
			}

			public void failure(Throwable e) {
				ret.completeExceptionally(e);
			}
		};
		// The future is returned unfinished unless the implementation invokes the handler
		// synchronously; either way, success or failure reaches the caller only through ret.
		this.impl.list(handler);
		return ret;
	}
}
