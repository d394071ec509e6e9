// Stand-in for the platform's rest bus answer adapter: reads the answer of a GwtRestRequest the
// same way as an HTTP endpoint does.
package net.ixralia.restbus.api.gwt;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.commons.gwt.EndpointRequestCallback;

public abstract class AsyncHandlerAdapter<T> extends EndpointRequestCallback<T> {

	protected AsyncHandlerAdapter(AsyncHandler<T> handler) {
		super(handler);
	}
}
