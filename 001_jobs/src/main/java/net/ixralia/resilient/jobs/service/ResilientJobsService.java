/*
 * Answers IResilientJobs.list for the domain fixed when the service is built: it asks the
 * repository for that domain's jobs with one cap for error statuses and another for the rest, then
 * turns each stored ResilientJob into the API's ResilientJobDescriptor, keeping the repository's
 * order.
 */
package net.ixralia.resilient.jobs.service;

import java.util.List;

import net.ixralia.core.rest.BmContext;
import net.ixralia.repository.provider.RepositoryProvider;
import net.ixralia.resilient.jobs.api.IResilientJobs;
import net.ixralia.resilient.jobs.api.ResilientJobDescriptor;
import net.ixralia.resilient.jobs.api.ResilientJobStatus;
import net.ixralia.resilient.jobs.model.ResilientJob;
import net.ixralia.resilient.jobs.repository.IResilientJobRepository;

/**
 * Server side of IResilientJobs for one domain: its jobs, error jobs first.
 */
public class ResilientJobsService implements IResilientJobs {

	/** Most jobs in an error status (FAILED, RETRY) listed. */
	public static final int ERROR_JOBS_LIMIT = 100;
	/** Most jobs in any other status listed. */
	public static final int OTHER_JOBS_LIMIT = 100;

	private final IResilientJobRepository repository;
	private final String domainUid;

	public ResilientJobsService(BmContext context, String domainUid) {
		this.repository = RepositoryProvider.instance(IResilientJobRepository.class, context);
		this.domainUid = domainUid;
	}

	@Override
	public List<ResilientJobDescriptor> list() {
		// Each limit caps its own branch, as the list tests show with listByDomain("d1", 2, 1)
		// giving two error jobs and one pending one, so up to 100 + 100 = 200 descriptors can come
		// back.
		return repository.listByDomain(domainUid, ERROR_JOBS_LIMIT, OTHER_JOBS_LIMIT).stream()
				.map(ResilientJobsService::toDescriptor).toList();
	}

	private static ResilientJobDescriptor toDescriptor(ResilientJob job) {
		ResilientJobDescriptor d = new ResilientJobDescriptor();
		// The UUID goes out in its string form.
		d.id = job.id().toString();
		d.type = job.type();
		d.entityId = job.entityId();
		d.domainUid = job.domainUid();
		// The model and API statuses are separate enums matched by name; valueOf throws
		// IllegalArgumentException for a model status with no API constant of the same name.
		d.status = ResilientJobStatus.valueOf(job.status().name());
		d.attempt = job.attempt();
		d.error = job.error();
		d.createdAt = job.createdAt();
		d.updatedAt = job.updatedAt();
		return d;
	}
}
