/*
 * Issues the same job listing call over the rest bus instead of plain HTTP. list builds a
 * GwtRestRequest carrying the session id, method, path, an empty query map and no body, and the
 * bus singleton delivers the reply to an adapter that decodes the JSON list. rootUri and the
 * domain-encoded baseUri are joined on each call, so withRoot affects only later requests.
 */
package net.ixralia.resilient.jobs.api.gwt.endpoint;

import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.resilient.jobs.api.IResilientJobsAsync;
import net.ixralia.resilient.jobs.api.IResilientJobsPromise;
import net.ixralia.resilient.jobs.api.ResilientJobDescriptor;
import net.ixralia.resilient.jobs.api.gwt.serder.ResilientJobDescriptorGwtSerDer;
import net.ixralia.restbus.api.gwt.AsyncHandlerAdapter;
import net.ixralia.restbus.api.gwt.GwtRestRequest;
import net.ixralia.restbus.api.gwt.RestBusImpl;

public class ResilientJobsSockJsEndpoint implements IResilientJobsAsync {

	private String rootUri = "/api";

	private String sessionId;

	private String baseUri;

	public ResilientJobsSockJsEndpoint(String sessionId, String... params) {
		this.sessionId = sessionId;
		// Only params[0] is read, as the domain uid; an empty params array fails here with an
		// index error.
		this.baseUri = "/resilient_jobs/{domainUid}".replace("{domainUid}", URL.encodePathSegment(params[0]));
	}

	public ResilientJobsSockJsEndpoint withRoot(String rootUri) {
		this.rootUri = rootUri;
		return this;
	}

	@Override
	public void list(AsyncHandler<List<ResilientJobDescriptor>> handler) {
		// The query map stays empty, and the path omits the trailing "?" that the HTTP variant
		// appends.
		Map<String, String> query = new HashMap<>();
		GwtRestRequest req = GwtRestRequest.create(sessionId, "GET", rootUri + baseUri + "/_list", query, null);
		// Set accepted Content-Type
		req.getHeaders().put("Accept", "application/json");
		RestBusImpl.get()
				.sendMessage(req, new AsyncHandlerAdapter<List<ResilientJobDescriptor>>(handler) {
					@Override
					protected List<ResilientJobDescriptor> handleResponse(
							JSONValue value) {
						return new GwtSerDerUtils.ListSerDer<ResilientJobDescriptor>(
								new ResilientJobDescriptorGwtSerDer())
										.deserialize(value);
					}
				});
	}

	public IResilientJobsPromise promiseApi() {
		return new ResilientJobsEndpointPromise(this);
	}

}
