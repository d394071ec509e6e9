/*
 * Stores resilient jobs in the PostgreSQL table t_resilient_jobs and reads visibility times from
 * pgmq queue tables. Each method takes its own connection from the DataSource and runs prepared
 * statements (purge runs two). Result rows go through map, and any SQLException is rethrown
 * wrapped in a RuntimeException. create deduplicates active jobs per type, entity and domain.
 * markRunning, tryCancel and updateStatus move a job between statuses. listByDomain, countByDomain
 * and purge serve listing and retention.
 */
package net.ixralia.resilient.jobs.persistence;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import net.ixralia.resilient.jobs.model.ResilientJob;
import net.ixralia.resilient.jobs.model.ResilientJobCreation;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;
import net.ixralia.resilient.jobs.repository.IResilientJobRepository;

public class PgResilientJobRepository implements IResilientJobRepository {
	
	public PgResilientJobRepository(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	/**
	 * Shared by every SELECT and RETURNING clause; map reads columns by exactly these names, so
	 * both must change together.
	 */
	private static final String COLUMNS = "id, type, entity_id, entity_label, domain_uid, status, attempt, error, created_at, updated_at";
	/**
	 * The ON CONFLICT clause in create repeats this predicate, so PostgreSQL can only infer a
	 * partial unique index on (type, entity_id, domain_uid) whose WHERE matches it.
	 */
	private final static String ACTIVE_STATUSES = "('PENDING', 'RUNNING', 'RETRY')";
	private final static String ERROR_STATUSES = "('FAILED', 'RETRY')"; 
	/**
	 * The queue name is concatenated into a table name rather than bound, so visibleAt restricts
	 * it to lowercase letters, digits and underscores.
	 */
	private final static Pattern QUEUE_NAME = Pattern.compile("[a-z0-9_]+");
	private final static String SQL_PUNCTUATION = "!\"#$%&'()*+,-./:;<=>?@[\\]^`{|}~"; // ASCII punctuation except underscore, rejected in queue names
	
	private final DataSource dataSource;

	@Override
	public ResilientJobCreation create(String type, String entityId, String entityLabel, String domainUid) {
		// The id is generated here so the id coming back can be compared with it to tell whether a
		// new row was inserted.
		UUID id = UUID.randomUUID();
		
		try (Connection con = dataSource.getConnection();
		     PreparedStatement pst = con.prepareStatement(
			"INSERT INTO t_resilient_jobs (id, type, entity_id, entity_label, domain_uid, status, attempt) " +
				"VALUES (?, ?, ?, ?, ?, 'PENDING', 0) " +
				"ON CONFLICT (type, entity_id, domain_uid) " +
				"WHERE status IN " + ACTIVE_STATUSES + " " +
				"DO UPDATE SET updated_at = t_resilient_jobs.updated_at " +
				"RETURNING " + COLUMNS
		)) {
            pst.setObject(1, id);
			pst.setString(2, type);
			pst.setString(3, entityId);
			pst.setString(4, entityLabel);
			pst.setString(5, domainUid);

		    try (ResultSet rs = pst.executeQuery()) {
		    	if (rs.next()) {
		    		ResilientJob job = map(rs);
		    		// If an active job already exists for the same type, entity and domain, the
		    		// returned row carries that job's id, which differs from the generated id, so
		    		// the creation flag is false.
		    		return new ResilientJobCreation(job, id.equals(job.id()));
		    	}
		    	throw new IllegalStateException("Cannot schedule job " + type + " for entity " + entityId + "@" + domainUid);
		    }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	public boolean markRunning(UUID id) {
		try (Connection con = dataSource.getConnection();
		     PreparedStatement pst = con.prepareStatement("UPDATE t_resilient_jobs " +
		    		 "SET status = 'RUNNING', error = NULL, attempt = attempt + 1, updated_at = now() " +
				 "WHERE id = ? AND status IN ('PENDING', 'RETRY', 'RUNNING')")) {
            pst.setObject(1, id);
            return pst.executeUpdate() == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	public boolean tryCancel(UUID id) {
		try (Connection con = dataSource.getConnection();
		     PreparedStatement pst = con.prepareStatement("UPDATE t_resilient_jobs " +
				 "SET status = 'CANCELLED', updated_at = now() " +
				 "WHERE id = ? AND status IN ('PENDING', 'RETRY')")) {
            pst.setObject(1, id);
            return pst.executeUpdate() == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	public void updateStatus(UUID id, ResilientJobStatus status, String error) {
		try (Connection con = dataSource.getConnection();
		     PreparedStatement pst = con.prepareStatement("UPDATE t_resilient_jobs " +
		    		 "SET status = ?, error = ?, updated_at = now() " +
		    		 "WHERE id = ?")) {
            pst.setString(1, status.name());
            pst.setString(2, error);
            pst.setObject(3, id);
            pst.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	public ResilientJob get(UUID id) {
		try (Connection con = dataSource.getConnection();
		     PreparedStatement pst = con.prepareStatement(
			"SELECT " + COLUMNS + " " +
			"FROM t_resilient_jobs " +
			"WHERE id = ?"
		)) {
			pst.setObject(1, id);

            try (ResultSet rs = pst.executeQuery()) {
            	if (rs.next()) {
            		return map(rs);
            	} else {
            		// An unknown id yields null, not an exception.
            		return null;
            	}
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}
	
	@VisibleForTesting
	public List<ResilientJob> getJobs(String entityId) {
		try (Connection con = dataSource.getConnection()) {
            // Jobs are returned newest first across all domains and types.
            try (PreparedStatement pst = con.prepareStatement("SELECT " + COLUMNS + " FROM t_resilient_jobs WHERE entity_id = ? ORDER BY created_at DESC")) {
                pst.setString(1, entityId);
                try (ResultSet rs = pst.executeQuery()) {
                    List<ResilientJob> jobs = new ArrayList<>();
                    while (rs.next()) {
                        jobs.add(map(rs));
                    }
                    return jobs;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

	@Override
	public List<ResilientJob> listByDomain(String domainUid, int errorLimit, int otherLimit) {
		// Two UNION ALL branches, each with its own limit: jobs in error statuses, then all others
		var sql = """
				SELECT %1$s FROM (
				  (SELECT %1$s FROM t_resilient_jobs WHERE domain_uid = ? AND status IN %2$s
				   ORDER BY created_at DESC LIMIT ?)
				  UNION ALL
				  (SELECT %1$s FROM t_resilient_jobs WHERE domain_uid = ? AND status NOT IN %2$s
				   ORDER BY created_at DESC LIMIT ?)
				) jobs
				ORDER BY CASE status
				  WHEN 'FAILED' THEN 0 WHEN 'RETRY' THEN 1 WHEN 'RUNNING' THEN 2 WHEN 'PENDING' THEN 2
				  WHEN 'CANCELLED' THEN 3 ELSE 4 END, created_at DESC
				""".formatted(COLUMNS, ERROR_STATUSES);

		try (Connection con = dataSource.getConnection();
			 PreparedStatement pst = con.prepareStatement(sql)) {
			// Bind order follows the placeholders: the domain and error limit for the first
			// branch, then the domain and other limit for the second.
			pst.setString(1, domainUid);
			pst.setInt(2, errorLimit);
			pst.setString(3, domainUid);
			pst.setInt(4, otherLimit);

			try (ResultSet rs = pst.executeQuery()) {
				List<ResilientJob> jobs = new ArrayList<>();

				while (rs.next()) {
					jobs.add(map(rs));
				}
				return jobs;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int countByDomain(String domainUid) {
		try (Connection con = dataSource.getConnection();
			 PreparedStatement pst = con.prepareStatement(
					 "SELECT count(*) FROM t_resilient_jobs WHERE domain_uid = ?")) {
			pst.setString(1, domainUid);
			try (ResultSet rs = pst.executeQuery()) {
				// count(*) always returns exactly one row, so next() is not checked.
				rs.next();
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int purge(Date updatedBefore, int keepLatest) {
		try (Connection con = dataSource.getConnection();
			 PreparedStatement pstOld = con.prepareStatement(
			 		// Delete SUCCESS and CANCELLED jobs last updated before the given date
					"DELETE FROM t_resilient_jobs " +
						"WHERE status IN ('SUCCESS', 'CANCELLED') " +
						"AND updated_at < ?"
			 );
			 PreparedStatement pstOutdated = con.prepareStatement(
					 // Keep the last `keepLatest` most recent (based on updated_at) SUCCESS jobs
					 "DELETE FROM t_resilient_jobs " +
					 "WHERE id IN (SELECT id FROM t_resilient_jobs " +
					 "             WHERE status = 'SUCCESS' " +
					 "             ORDER BY updated_at DESC OFFSET ?)"
					)) {

			// The date is converted to a Timestamp for the updated_at comparison.
			pstOld.setTimestamp(1, new Timestamp(updatedBefore.getTime()));
			pstOutdated.setInt(1, keepLatest);

			// The deletes run in order, so the second counts only SUCCESS rows that survived the
			// first. With keepLatest 100 and 150 remaining, it removes the 50 oldest. The sum is
			// the total number of rows deleted.
			return pstOld.executeUpdate() + pstOutdated.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Map<UUID, Date> visibleAt(String queue, Collection<UUID> ids) {
		// The pattern alone already excludes whitespace, control characters and punctuation; the
		// injection check repeats that test.
		if (!QUEUE_NAME.matcher(queue).matches() || isAnInjection(queue)) {
			throw new IllegalArgumentException("Invalid job type " + queue);
		}
		var map = new HashMap<UUID, Date>();

		// Validation still runs before this early return, and no query is sent for an empty
		// collection.
		if (ids.isEmpty()) {
			return map;
		}

		try (Connection con = dataSource.getConnection()) {
			// The #>> '{}' operator extracts the root of each JSON message as text, so this
			// matches messages that are bare JSON strings holding a job id. Ids with no queued
			// message are simply absent from the map.
			try (PreparedStatement pst = con.prepareStatement("SELECT message #>> '{}' AS job_id, vt " +
					"FROM pgmq.q_" + queue + " WHERE message #>> '{}' = ANY(?)")) {
				// The ids are bound as one text array that ANY(?) compares against.
				pst.setArray(1, con.createArrayOf("text", ids.stream().map(UUID::toString).toArray()));

				try (ResultSet rs = pst.executeQuery()) {
					while (rs.next()) {
						map.put(UUID.fromString(rs.getString("job_id")), toDate(rs.getTimestamp("vt")));
					}
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return map;
	}

	private static boolean isAnInjection(String queue) {
		// Rejects the name if any character is whitespace, an ISO control character or listed in
		// SQL_PUNCTUATION.
		return queue.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c) || SQL_PUNCTUATION.indexOf(c) >= 0);
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored status has no matching enum constant.
	 */
	private ResilientJob map(ResultSet rs) throws SQLException {
		return new ResilientJob(
			rs.getObject("id", UUID.class),
			rs.getString("type"),
			rs.getString("entity_id"),
			rs.getString("entity_label"),
			rs.getString("domain_uid"),
			ResilientJobStatus.valueOf(rs.getString("status")),
			rs.getInt("attempt"),
			rs.getString("error"),
			toDate(rs.getTimestamp("created_at")),
			toDate(rs.getTimestamp("updated_at"))
		);
	}
	
	private Date toDate(Timestamp ts) {
		// Null timestamps, such as an unset updated_at, stay null instead of failing.
		return (ts == null) ? null : new Date(ts.getTime());
	}

}
