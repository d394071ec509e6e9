package net.ixralia.resilient.jobs.api.gwt.endpoint;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.URL;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.commons.gwt.EndpointRequestCallback;
import net.ixralia.core.commons.gwt.GwtSerDerUtils;
import net.ixralia.resilient.jobs.api.IResilientJobsAsync;
import net.ixralia.resilient.jobs.api.IResilientJobsPromise;

public class ResilientJobsGwtEndpoint implements IResilientJobsAsync {

	private String root = "/api";

	private String sessionId;

	private String baseUri;

	/**
	 * params[0] is the domain uid and must be present. It is encoded as one path segment, so
	 * characters such as '/' are escaped rather than adding path levels.
	 */
	public ResilientJobsGwtEndpoint(String sessionId, String... params) {
			String baseUri = "/resilient_jobs/{domainUid}";
		this.sessionId = sessionId;
		this.baseUri = baseUri.replace("{domainUid}", URL.encodePathSegment(params[0]));
	}

	/**
	 * Replaces the "/api" prefix put before every request path. Returns this so it can be chained
	 * after the constructor.
	 */
	public ResilientJobsGwtEndpoint withRoot(String root) {
		this.root = root;
		return this;
	}

	@Override
	public void list(AsyncHandler<java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>> handler) {
		final String basePath = baseUri;
		String p = "/_list";
		String subPath = basePath + p;
		StringBuilder sb = new StringBuilder();
		sb.append(subPath);
		sb.append('?');
		String url = sb.toString();
		String data = null;
		// Example: root "/api" and domain "d1" give GET "/api/resilient_jobs/d1/_list?".
		RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, root + url);
		// The session id goes out as the API key header on every request.
		builder.setHeader("X-BM-ApiKey", sessionId);
		builder.setHeader("Accept", "application/json");
		final String dataToSend = data;
		builder.setRequestData(dataToSend);
		builder.setCallback(
				new EndpointRequestCallback<java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>>(
						handler) {

					@Override
					protected java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor> handleResponse(
							JSONValue value) {
						java.util.List<net.ixralia.resilient.jobs.api.ResilientJobDescriptor> ret = new GwtSerDerUtils.ListSerDer<net.ixralia.resilient.jobs.api.ResilientJobDescriptor>(
								new net.ixralia.resilient.jobs.api.gwt.serder.ResilientJobDescriptorGwtSerDer())
										.deserialize(value);
						return ret;
					}
				});
		// A RequestException from send is passed to the handler, so callers see every error
		// through failure() and never as a thrown exception.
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
