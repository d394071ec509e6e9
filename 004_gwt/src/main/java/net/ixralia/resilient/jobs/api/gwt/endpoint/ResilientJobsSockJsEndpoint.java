package net.ixralia.resilient.jobs.api.gwt.endpoint;

import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.resilient.jobs.api.IResilientJobsAsync;
import net.ixralia.resilient.jobs.api.IResilientJobsPromise;
import net.ixralia.restbus.api.gwt.AsyncHandlerAdapter;
import net.ixralia.restbus.api.gwt.GwtRestRequest;
import net.ixralia.restbus.api.gwt.RestBusImpl;

/**
 * Same list call as the HTTP endpoint, but sent as a message over the rest bus instead of an HTTP
 * request.
 */
public class ResilientJobsSockJsEndpoint implements IResilientJobsAsync {

	private String rootUri = "/api";

	private String sessionId;

	private String baseUri;

	/**
	 * params[0] is the domain uid. It must be present and is encoded as a single path segment.
	 */
	public ResilientJobsSockJsEndpoint(String sessionId, String... params) {
			String baseUri = "/resilient_jobs/{domainUid}";
		this.sessionId = sessionId;
		this.baseUri = baseUri.replace("{domainUid}", URL.encodePathSegment(params[0]));
	}

	public ResilientJobsSockJsEndpoint withRoot(String rootUri) {
		this.rootUri = rootUri;
		return this;
	}

	@Override
	public void list(AsyncHandler<java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>> handler) {
		String basePath = baseUri;
		String partUri = "/_list";
		final String uri = basePath + partUri;
		// list takes no parameters, so the query map stays empty.
		java.util.Map<String, String> query = new java.util.HashMap<>();
		// Unlike the HTTP endpoint, the path carries no '?', because query parameters go in the
		// map.
		GwtRestRequest req = GwtRestRequest.create(sessionId, "GET", rootUri + uri, query, null);
		// Set accepted Content-Type
		req.getHeaders().put("Accept", "application/json");
		RestBusImpl.get()
				.sendMessage(req, new AsyncHandlerAdapter<java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>>(handler) {
					@Override
					protected java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor> handleResponse(
							JSONValue value) {
						java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor> ret = new GwtSerDerUtils.ListSerDer<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>(
								new net.ixralia.resilient.jobs.api.gwt.serder.ResilientJobDescriptorGwtSerDer())
										.deserialize(value);
						return ret;
					}
				});
	}

	/**
	 * Wraps this endpoint so list can be consumed as a CompletableFuture.
	 */
	public IResilientJobsPromise promiseApi() {
		return new ResilientJobsEndpointPromise(this);
	}

}
