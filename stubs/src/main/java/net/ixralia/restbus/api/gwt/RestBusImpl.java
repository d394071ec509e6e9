// Stand-in for the platform's rest bus: sends each GwtRestRequest as a plain HTTP request to the
// server the page came from.
package net.ixralia.restbus.api.gwt;

import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.URL;

import java.util.Map;

public class RestBusImpl {

	private static final RestBusImpl INSTANCE = new RestBusImpl();

	public static RestBusImpl get() {
		return INSTANCE;
	}

	public void sendMessage(GwtRestRequest request, AsyncHandlerAdapter<?> handler) {
		StringBuilder url = new StringBuilder(request.getPath());
		char separator = '?';
		for (Map.Entry<String, String> param : request.getQuery().entrySet()) {
			url.append(separator).append(URL.encodeQueryString(param.getKey())).append('=')
					.append(URL.encodeQueryString(param.getValue()));
			separator = '&';
		}
		RequestBuilder builder = new RequestBuilder(request.getMethod(), url.toString()) {
		};
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			builder.setHeader(header.getKey(), header.getValue());
		}
		builder.setRequestData(request.getBody());
		builder.setCallback(handler);
		try {
			builder.send();
		} catch (RequestException e) {
			handler.onError(null, e);
		}
	}
}
