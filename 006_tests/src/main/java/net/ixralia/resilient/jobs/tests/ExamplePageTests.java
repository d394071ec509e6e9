/*
 * Seeds three jobs on one queue across two domains, starts the host on a free port, loads its
 * example page for d1 in an HtmlUnit browser and polls the four result elements until each holds
 * text. It then checks that all four show the same two d1 jobs. Setup and teardown pair the JDBC
 * test helper's before and after calls with starting and stopping the host.
 */
package net.ixralia.resilient.jobs.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.resilient.jobs.ResilientJobScheduler;
import net.ixralia.resilient.jobs.host.Host;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The compiled GWT example page, served by the host and run in a headless browser, lists the asked
 * domain's jobs through both endpoints, each directly and through its promise API.
 */
public class ExamplePageTests {

	private static final String QUEUE = "page_test";

	private Host host;

	@BeforeEach
	void before() throws Exception {
		JdbcTestHelper.getInstance().beforeTest();
		ResilientJobScheduler scheduler = new ResilientJobScheduler(JdbcActivator.getInstance().getDataSource());
		scheduler.ensureQueue(QUEUE);
		scheduler.schedule(QUEUE, "user-1", "d1");
		scheduler.schedule(QUEUE, "user-2", "d1");
		scheduler.schedule(QUEUE, "user-3", "d2");
		host = Host.start(0);
	}

	@AfterEach
	void after() throws Exception {
		host.stop();
		JdbcTestHelper.getInstance().afterTest();
	}

	@Test
	void examplePage_listsTheDomainsJobs_throughAllFourPaths() throws Exception {
		Set<String> paths = Set.of("gwt", "gwt-promise", "bus", "bus-promise");
		Map<String, String> shown = new TreeMap<>();
		try (WebClient browser = new WebClient(BrowserVersion.FIREFOX)) {
			HtmlPage page = browser.getPage("http://localhost:" + host.port() + "/?domain=d1&apikey=key");
			// At most 100 rounds of up to 100 ms of background JavaScript each, ending early once
			// all four ids have text; an element still empty is missing from shown and fails the
			// map comparison.
			for (int i = 0; i < 100 && shown.size() < paths.size(); i++) {
				browser.waitForBackgroundJavaScript(100);
				for (String id : paths) {
					String text = page.getElementById(id).getTextContent();
					if (!text.isEmpty()) {
						shown.put(id, text);
					}
				}
			}
		}
		// Only d1's two jobs appear, user-2 first, while d2's user-3 is left out by the domain
		// parameter; each line is domain, type (here the queue name), entity and status, in the
		// format JobsExample.show writes.
		String expected = "d1 page_test user-2 PENDING\nd1 page_test user-1 PENDING\n";
		assertEquals(Map.of("gwt", expected, "gwt-promise", expected, "bus", expected, "bus-promise", expected), shown);
	}
}
