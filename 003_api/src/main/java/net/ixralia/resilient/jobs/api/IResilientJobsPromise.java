/*
 * Future-based variant built on IResilientJobsAsync, where list returns a CompletableFuture
 * completed with the descriptors.
 */
package net.ixralia.resilient.jobs.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.ixralia.core.api.BMPromiseApi;

@BMPromiseApi(IResilientJobsAsync.class)
public interface IResilientJobsPromise {

	CompletableFuture<List<ResilientJobDescriptor>> list();
}
