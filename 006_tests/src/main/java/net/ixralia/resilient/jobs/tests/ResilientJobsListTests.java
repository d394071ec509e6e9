/*
 * Schedules jobs on one queue, then forces each one's status and error text through the
 * repository, and checks against them the HTTP _list endpoint, listByDomain's separate caps,
 * countByDomain, purge and visibleAt. The repository is taken with the system security context,
 * and the JDBC test helper's before and after calls bracket every test.
 */
package net.ixralia.resilient.jobs.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.core.rest.ServerSideServiceProvider;
import net.ixralia.repository.provider.RepositoryProvider;
import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.resilient.jobs.host.Host;
import net.ixralia.resilient.jobs.model.ResilientJob;
import net.ixralia.resilient.jobs.model.ResilientJobStatus;
import net.ixralia.resilient.jobs.repository.IResilientJobRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The REST list of a domain's jobs through the HTTP host, and the repository queries it and the
 * platform's upkeep rest on.
 */
public class ResilientJobsListTests {

	private static final String QUEUE = "list_test";

	private ResilientJobScheduler scheduler;
	private IResilientJobRepository repository;

	@BeforeEach
	void before() throws Exception {
		JdbcTestHelper.getInstance().beforeTest();
		scheduler = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource());
		scheduler.ensureQueue(QUEUE);
		repository = RepositoryProvider.instance(IResilientJobRepository.class,
				ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM).getContext());
	}

	@AfterEach
	void after() throws Exception {
		JdbcTestHelper.getInstance().afterTest();
	}

	@Test
	void httpList_answersTheDomainsJobs_errorsFirst() throws Exception {
		UUID pending = job("p", "d1", ResilientJobStatus.PENDING);
		UUID success = job("s", "d1", ResilientJobStatus.SUCCESS);
		UUID retry = job("r", "d1", ResilientJobStatus.RETRY);
		UUID failed = job("f", "d1", ResilientJobStatus.FAILED);
		// A FAILED job in d2 checks that the d1 list leaves other domains out.
		job("other", "d2", ResilientJobStatus.FAILED);

		Host host = Host.start(0);
		try {
			// The domain uid sits in the path as the factory's one parameter; the trailing ? only
			// adds an empty query.
			HttpResponse<String> list = get(host, "/api/resilient_jobs/d1/_list?");
			assertEquals(200, list.statusCode());
			List<Map<String, Object>> jobs = new ObjectMapper().readValue(list.body(), List.class);
			// FAILED comes before RETRY among the error jobs; the two others follow and are
			// compared as a set because their order is not asserted.
			assertEquals(List.of(failed.toString(), retry.toString()),
					jobs.subList(0, 2).stream().map(j -> j.get("id")).toList());
			assertEquals(Set.of(pending.toString(), success.toString()),
					jobs.subList(2, 4).stream().map(j -> j.get("id")).collect(Collectors.toSet()));

			Map<String, Object> first = jobs.get(0);
			ResilientJob stored = scheduler.getJob(failed);
			// Dates travel as epoch milliseconds, so createdAt and updatedAt equal the stored
			// dates' getTime(); attempt is still 0 because nothing ran the job, and error is the
			// text job() stored.
			assertEquals(List.of(QUEUE, "f", "d1", "FAILED", 0, "error of f", stored.createdAt().getTime(),
					stored.updatedAt().getTime()), List.of(first.get("type"), first.get("entityId"), first.get("domainUid"),
							first.get("status"), first.get("attempt"), first.get("error"), first.get("createdAt"),
							first.get("updatedAt")));

			// An unknown action under the service's path answers 404.
			assertEquals(404, get(host, "/api/resilient_jobs/d1/_nothing").statusCode());
		} finally {
			host.stop();
		}
	}

	@Test
	void listByDomain_capsEachBranchWithItsOwnLimit_andCountByDomainCountsOneDomain() {
		for (int i = 0; i < 3; i++) {
			// Gives d1 three error jobs, one RETRY and two FAILED, and three PENDING ones.
			job("e" + i, "d1", i == 0 ? ResilientJobStatus.RETRY : ResilientJobStatus.FAILED);
			job("o" + i, "d1", ResilientJobStatus.PENDING);
		}
		job("elsewhere", "d2", ResilientJobStatus.PENDING);

		// With caps 2 and 1 the two FAILED jobs win over the RETRY one, then one of the three
		// PENDING jobs follows: three results out of six.
		List<ResilientJobStatus> statuses = repository.listByDomain("d1", 2, 1).stream().map(ResilientJob::status).toList();
		assertEquals(List.of(ResilientJobStatus.FAILED, ResilientJobStatus.FAILED, ResilientJobStatus.PENDING), statuses);

		// The count ignores the caps and covers every status: 6 for d1, 1 for d2.
		assertEquals(6, repository.countByDomain("d1"));
		assertEquals(1, repository.countByDomain("d2"));
	}

	@Test
	void purge_removesOldFinishedJobs_thenKeepsLatestSuccesses() throws Exception {
		for (ResilientJobStatus status : List.of(ResilientJobStatus.SUCCESS, ResilientJobStatus.CANCELLED,
				ResilientJobStatus.FAILED, ResilientJobStatus.RETRY)) {
			// One job per status, each last updated 48 hours ago, so all four are older than the
			// 24-hour cutoff.
			setUpdatedHoursAgo(job("old-" + status, "d1", status), 48);
		}
		for (int i = 1; i <= 3; i++) {
			// Successes updated 1, 2 and 3 hours ago, all inside the cutoff.
			setUpdatedHoursAgo(job("recent-" + i, "d1", ResilientJobStatus.SUCCESS), i);
		}

		// Four rows go: old-SUCCESS and old-CANCELLED are past the cutoff, then keeping 1 success
		// drops recent-2 and recent-3 and keeps recent-1, the latest; old FAILED and RETRY jobs
		// stay despite their age.
		assertEquals(4, repository.purge(new Date(System.currentTimeMillis() - 24 * 3600_000L), 1));

		assertEquals(Set.of("old-FAILED", "old-RETRY", "recent-1"), repository.listByDomain("d1", 10, 10).stream()
				.map(ResilientJob::entityId).collect(Collectors.toSet()));
	}

	@Test
	void visibleAt_mapsQueuedJobsToTheirVisibilityTime() {
		UUID queued = scheduler.schedule(QUEUE, "queued", "d1");
		UUID done = scheduler.schedule(QUEUE, "done", "d1");
		// The first message read is committed as queued's success, after which only done still has
		// a message in the queue.
		scheduler.commitSuccess(QUEUE, scheduler.nextMessage(QUEUE, 30).id(), queued);
		// The remaining message is reserved for 600 s, so its time is in the future.
		scheduler.nextMessage(QUEUE, 600);

		// Ids with no message in the queue, including the random unknown one, are absent from the
		// map rather than mapped to null.
		Map<UUID, Date> visible = repository.visibleAt(QUEUE, List.of(queued, done, UUID.randomUUID()));
		assertEquals(Set.of(done), visible.keySet());
		// 500 000 ms sits below the 600 s reservation, leaving slack for time spent since the
		// read.
		assertTrue(visible.get(done).getTime() > System.currentTimeMillis() + 500_000);

		assertTrue(repository.visibleAt(QUEUE, List.of()).isEmpty());
		// "List_test" differs from QUEUE only in case and makes visibleAt throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> repository.visibleAt("List_test", List.of(done)));
	}

	/**
	 * Schedules a job, then overwrites its status and sets its error to "error of " plus the
	 * entity id, so even SUCCESS and PENDING jobs carry error text.
	 */
	private UUID job(String entityId, String domainUid, ResilientJobStatus status) {
		UUID id = scheduler.schedule(QUEUE, entityId, domainUid);
		repository.updateStatus(id, status, "error of " + entityId);
		return id;
	}

	/**
	 * Moves updated_at back in t_resilient_jobs by the bound number of hours times a one-hour
	 * interval.
	 */
	private static void setUpdatedHoursAgo(UUID id, int hours) throws Exception {
		try (Connection c = JdbcActivator.getInstance().getDataSource().getConnection();
				PreparedStatement ps = c.prepareStatement(
						"UPDATE t_resilient_jobs SET updated_at = now() - ? * interval '1 hour' WHERE id = ?")) {
			ps.setInt(1, hours);
			ps.setObject(2, id);
			ps.executeUpdate();
		}
	}

	/**
	 * Each request gets a new HttpClient and the X-BM-ApiKey header with value key.
	 */
	private static HttpResponse<String> get(Host host, String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + host.port() + path))
				.header("X-BM-ApiKey", "key").build(), HttpResponse.BodyHandlers.ofString());
	}
}
