// Stand-in for the platform's GWT request callback: a 2xx answer is parsed as JSON, handed to
// handleResponse and then to the handler's success; anything else reaches its failure.
package net.ixralia.core.commons.gwt;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;

import net.ixralia.core.api.AsyncHandler;

public abstract class EndpointRequestCallback<T> implements RequestCallback {

	private final AsyncHandler<T> handler;

	protected EndpointRequestCallback(AsyncHandler<T> handler) {
		this.handler = handler;
	}

	protected abstract T handleResponse(JSONValue value);

	@Override
	public void onResponseReceived(Request request, Response response) {
		int status = response.getStatusCode();
		if (status < 200 || status >= 300) {
			handler.failure(new RuntimeException("HTTP " + status + " " + response.getStatusText()));
			return;
		}
		T value;
		try {
			String text = response.getText();
			value = handleResponse(text == null || text.isEmpty() ? null : JSONParser.parseStrict(text));
		} catch (RuntimeException e) {
			handler.failure(e);
			return;
		}
		handler.success(value);
	}

	@Override
	public void onError(Request request, Throwable exception) {
		handler.failure(exception);
	}
}
