/*
 * Puts the PGMQ queue and the resilient-job repository behind the operations that JobWorker and
 * other callers use. The repository holds job state and the queue handles delivery, with each
 * message body being the job id. Methods that change both group the two steps in one
 * TxEnabler.atomically call. A job is scheduled by creating its row and pushing its id, or by
 * joining the active job the repository returns. After a message is reserved, it is either
 * committed on success, discard or cancel, or its visibility timeout is moved for heartbeats and
 * retries.
 */
package net.ixralia.resilient.jobs;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.core.tx.wrapper.TxEnabler;
import net.ixralia.pgqueue.IQueueListener;
import net.ixralia.pgqueue.pgmq.PgmqListener;
import net.ixralia.pgqueue.pgmq.PgmqQueue;
import net.ixralia.repository.provider.RepositoryProvider;
import net.ixralia.resilient.jobs.model.ResilientJob;
import net.ixralia.resilient.jobs.model.ResilientJobCreation;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;
import net.ixralia.resilient.jobs.repository.IResilientJobRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResilientJobScheduler {

	private static final Logger logger = LoggerFactory.getLogger(ResilientJobScheduler.class);

	private final DataSource dataSource;
	private final IResilientJobRepository repository;
	private final PgmqQueue queue;

	public ResilientJobScheduler(DataSource dataSource) {
		this.dataSource = dataSource;
		// The repository is obtained under the system security context.
		this.repository = RepositoryProvider.instance(IResilientJobRepository.class,
				ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM).getContext());
		this.queue = new PgmqQueue(dataSource);
	}

	public void ensureQueue(String queueName) {
		queue.createQueue(queueName);
	}

	public UUID schedule(String type, String key, String domainUid) {
		return TxEnabler.atomically(() -> {
			ResilientJobCreation creation = repository.create(type, key, null, domainUid);
			UUID jobId = creation.job().id();
			// Only a newly created job is pushed; otherwise the existing job's id is returned
			// without a second message, so duplicate calls share one job.
			if (creation.created()) {
				// The job type is used as the queue name.
				queue.push(type, jobId.toString());
			} else {
				logger.info("job {} is already active for {} {}@{}, joining it", jobId, type, key, domainUid);
			}
			return jobId;
		});
	}

	/**
	 * Permet de réserver le prochain message: le message n'est pas supprimé mais son VT est
	 * positionné.
	 */
	public PgmqQueue.MsgResult nextMessage(String queueName, int vtSeconds) {
		// JobWorker treats a null result as an empty queue and stops draining.
		return queue.next(queueName, vtSeconds);
	}

	public void extendVt(String queueName, long msgId, int vtSeconds) {
		queue.setVt(queueName, msgId, vtSeconds);
	}

	public ResilientJob getJob(UUID id) {
		return repository.get(id);
	}

	@VisibleForTesting
	public List<ResilientJob> getJobs(String entityId) {
		return repository.getJobs(entityId);
	}

	public IQueueListener createListener(String queueName) {
		return new PgmqListener(dataSource, queueName);
	}

	public IQueueListener createListener(String queueName, int maxPollingMs) {
		return new PgmqListener(dataSource, queueName, maxPollingMs);
	}

	public boolean markRunning(UUID jobId) {
		return TxEnabler.atomically(() -> repository.markRunning(jobId));
	}

	public void commitSuccess(String queueName, long msgId, UUID jobId) {
		TxEnabler.atomically(() -> {
			queue.commit(queueName, msgId);
			repository.updateStatus(jobId, ResilientJobStatus.SUCCESS, null);
		});
	}

	public void scheduleRetry(String queueName, long msgId, UUID jobId, int backoffSeconds, String error) {
		TxEnabler.atomically(() -> {
			// The message is not deleted; its visibility timeout is set to the backoff, so it
			// becomes readable again after backoffSeconds and is retried.
			queue.setVt(queueName, msgId, backoffSeconds);
			repository.updateStatus(jobId, ResilientJobStatus.RETRY, error);
		});
	}

	public void markFailed(String queueName, long msgId, UUID jobId, String error) {
		TxEnabler.atomically(() -> {
			queue.commit(queueName, msgId);
			// Same queue step as commitSuccess, but the job is recorded as FAILED along with its
			// error.
			repository.updateStatus(jobId, ResilientJobStatus.FAILED, error);
		});
	}

	public void discardMessage(String queueName, long msgId) {
		TxEnabler.atomically(() -> queue.commit(queueName, msgId));
	}

	public void cancelJob(UUID jobId, String queueName) {
		TxEnabler.atomically(() -> {
			// When tryCancel returns false, a job found in RUNNING gets its own message; any other
			// case, including an unknown id, gets the generic one.
			boolean cancelled = repository.tryCancel(jobId);
			if (!cancelled) {
				ResilientJob job = repository.get(jobId);
				if (job != null && job.status() == ResilientJobStatus.RUNNING) {
					throw new IllegalStateException("Cannot cancel a running job " + jobId);
				}
				throw new IllegalStateException("No active job found for id " + jobId);
			}
			// PGMQ message lookup by exact match on msg content
			long msgId = findMsgId(queueName, jobId);
			// The message is located by its content because only the job id is known here, and
			// then it is committed so workers no longer read it.
			queue.commit(queueName, msgId);
		});
	}

	private long findMsgId(String queueName, UUID jobId) {
		// the queue name is part of the table name and cannot be bound as a parameter
		if (queueName == null || !queueName.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("Invalid queue name " + queueName);
		}
		String sql = "SELECT msg_id FROM pgmq.q_" + queueName + " WHERE message = ?::jsonb";
		try (Connection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			// Bound as a quoted JSON string, the same form JobWorker strips when it reads a
			// message; only the first matching row is used.
			ps.setString(1, "\"" + jobId + "\"");
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getLong("msg_id");
				}
				throw new IllegalStateException("No PGMQ message found for job " + jobId);
			}
		} catch (SQLException e) {
			// SQL errors are rethrown unchecked and propagate out of cancelJob's atomic block.
			throw new RuntimeException(e);
		}
	}
}
