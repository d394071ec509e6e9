/*
 * Builds a new ResilientJobsService for each call, from the caller's context, under the
 * IResilientJobs interface that factoryClass names.
 */
package net.ixralia.resilient.jobs.service;

import net.ixralia.core.rest.BmContext;
import net.ixralia.core.rest.IServerSideServiceFactory;
import net.ixralia.resilient.jobs.api.IResilientJobs;

/**
 * Serves IResilientJobs; the one path parameter is the domain uid.
 */
public class ResilientJobsServiceFactory implements IServerSideServiceFactory<IResilientJobs> {

	@Override
	public Class<IResilientJobs> factoryClass() {
		return IResilientJobs.class;
	}

	@Override
	public IResilientJobs instance(BmContext context, String... params) {
		// An empty params array makes params[0] throw ArrayIndexOutOfBoundsException; extra
		// parameters are ignored.
		return new ResilientJobsService(context, params[0]);
	}
}
