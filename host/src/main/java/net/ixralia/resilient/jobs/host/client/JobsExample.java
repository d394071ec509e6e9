/*
 * Starts four independent requests at module load, each writing into the page element named after
 * its path: gwt, gwt-promise, bus and bus-promise. The callback form goes through handler and the
 * promise form through whenComplete, and both end in show, which writes the error message, "no
 * jobs", or one line per job.
 */
package net.ixralia.resilient.jobs.host.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.Window;

import java.util.List;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.resilient.jobs.api.ResilientJobDescriptor;
import net.ixralia.resilient.jobs.api.gwt.endpoint.ResilientJobsGwtEndpoint;
import net.ixralia.resilient.jobs.api.gwt.endpoint.ResilientJobsSockJsEndpoint;

/**
 * Lists a domain's jobs through both endpoints, each directly and through promiseApi(). The domain
 * and the api key come from the page address (domain, apikey) or default to d1 and example-key.
 */
public class JobsExample implements EntryPoint {

	@Override
	public void onModuleLoad() {
		String domain = parameter("domain", "d1");
		String apiKey = parameter("apikey", "example-key");
		new ResilientJobsGwtEndpoint(apiKey, domain).list(handler("gwt"));
		new ResilientJobsGwtEndpoint(apiKey, domain).promiseApi().list()
				.whenComplete((jobs, error) -> show("gwt-promise", jobs, error));
		new ResilientJobsSockJsEndpoint(apiKey, domain).list(handler("bus"));
		new ResilientJobsSockJsEndpoint(apiKey, domain).promiseApi().list()
				.whenComplete((jobs, error) -> show("bus-promise", jobs, error));
	}

	private static String parameter(String name, String defaultValue) {
		String value = Window.Location.getParameter(name);
		// Only an absent parameter, which gives null, takes the default.
		return value == null ? defaultValue : value;
	}

	private static AsyncHandler<List<ResilientJobDescriptor>> handler(String elementId) {
		return new AsyncHandler<List<ResilientJobDescriptor>>() {
			@Override
			public void success(List<ResilientJobDescriptor> jobs) {
				show(elementId, jobs, null);
			}

			@Override
			public void failure(Throwable e) {
				show(elementId, null, e);
			}
		};
	}

	/**
	 * error is checked first because the failure paths pass null jobs.
	 */
	private static void show(String elementId, List<ResilientJobDescriptor> jobs, Throwable error) {
		StringBuilder text = new StringBuilder();
		if (error != null) {
			text.append("error: ").append(error.getMessage());
		} else if (jobs.isEmpty()) {
			text.append("no jobs");
		} else {
			for (ResilientJobDescriptor job : jobs) {
				// Each line reads domain, type, entity id and status, ended by a newline, the
				// format ExamplePageTests expects.
				text.append(job.domainUid).append(' ').append(job.type).append(' ').append(job.entityId).append(' ')
						.append(job.status).append('\n');
			}
		}
		// setInnerText sets plain text, so job fields are not parsed as HTML; the page must
		// contain an element with this id, or getElementById returns null and this call throws.
		Document.get().getElementById(elementId).setInnerText(text.toString());
	}
}
