/*
 * Defines the storage operations for jobs: creating them, moving their status, reading one or a
 * domain's jobs, counting per domain, purging by update date while keeping a number of the latest,
 * and mapping job ids to dates for a named queue.
 */
package net.ixralia.resilient.jobs.repository;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.ixralia.resilient.jobs.model.ResilientJob;
import net.ixralia.resilient.jobs.model.ResilientJobCreation;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;

public interface IResilientJobRepository {

	ResilientJobCreation create(String type, String entityId, String entityLabel, String domainUid);

	/**
	 * Both status moves return a boolean result, which callers should check.
	 */
	boolean markRunning(UUID id);

	boolean tryCancel(UUID id);

	void updateStatus(UUID id, ResilientJobStatus status, String error);

	ResilientJob get(UUID id);

	List<ResilientJob> listByDomain(String domainUid, int errorLimit, int otherLimit);

	int countByDomain(String domainUid);

	int purge(Date updatedBefore, int keepLatest);

	Map<UUID, Date> visibleAt(String queue, Collection<UUID> ids);

	/** Intended for tests. */
	@VisibleForTesting
	List<ResilientJob> getJobs(String entityId);
}
