// Stand-in for the platform's rest bus message: method, path, query, headers and body of one call.
package net.ixralia.restbus.api.gwt;

import java.util.HashMap;
import java.util.Map;

public class GwtRestRequest {

	private final String method;
	private final String path;
	private final Map<String, String> query;
	private final Map<String, String> headers = new HashMap<>();
	private final String body;

	private GwtRestRequest(String method, String path, Map<String, String> query, String body) {
		this.method = method;
		this.path = path;
		this.query = query;
		this.body = body;
	}

	public static GwtRestRequest create(String apiKey, String method, String path, Map<String, String> query,
			String body) {
		GwtRestRequest request = new GwtRestRequest(method, path, query, body);
		request.headers.put("X-BM-ApiKey", apiKey);
		return request;
	}

	public String getMethod() {
		return method;
	}

	public String getPath() {
		return path;
	}

	public Map<String, String> getQuery() {
		return query;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getBody() {
		return body;
	}
}
