/*
 * Sends the job listing request as a plain HTTP GET through GWT's RequestBuilder, authenticating
 * with the session id in a header and turning the JSON reply into a list of descriptors. The
 * domain uid fixed at construction goes into the path. The root prefix can be swapped with
 * withRoot, and the change affects later list calls because the URL is assembled anew on each
 * call.
 */
package net.ixralia.resilient.jobs.api.gwt.endpoint;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONValue;

import java.util.List;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.commons.gwt.EndpointRequestCallback;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.resilient.jobs.api.IResilientJobsAsync;
import net.ixralia.resilient.jobs.api.IResilientJobsPromise;
import net.ixralia.resilient.jobs.api.ResilientJobDescriptor;
import net.ixralia.resilient.jobs.api.gwt.serder.ResilientJobDescriptorGwtSerDer;

public class ResilientJobsGwtEndpoint implements IResilientJobsAsync {

	private String root = "/api";

	private String sessionId;

	private String baseUri;

	public ResilientJobsGwtEndpoint(String sessionId, String... params) {
		this.sessionId = sessionId;
		// params[0] must hold the domain uid and is path-encoded, so "a b" yields
		// "/resilient_jobs/a%20b" and the list URL "/api/resilient_jobs/a%20b/_list?".
		this.baseUri = "/resilient_jobs/{domainUid}".replace("{domainUid}", URL.encodePathSegment(params[0]));
	}

	public ResilientJobsGwtEndpoint withRoot(String root) {
		this.root = root;
		return this;
	}

	@Override
	public void list(AsyncHandler<List<ResilientJobDescriptor>> handler) {
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, root + baseUri + "/_list?");
		builder.setHeader("X-BM-ApiKey", sessionId);
		builder.setHeader("Accept", "application/json");
		builder.setRequestData(null);
		builder.setCallback(
				new EndpointRequestCallback<List<ResilientJobDescriptor>>(
						handler) {

					@Override
					protected List<ResilientJobDescriptor> handleResponse(
							JSONValue value) {
						return new GwtSerDerUtils.ListSerDer<ResilientJobDescriptor>(
								new ResilientJobDescriptorGwtSerDer())
										.deserialize(value);
					}
				});
		try {
			builder.send();
		} catch (RequestException e) {
			handler.failure(e);
		}
	}

	public IResilientJobsPromise promiseApi() {
		return new ResilientJobsEndpointPromise(this);
	}

}
