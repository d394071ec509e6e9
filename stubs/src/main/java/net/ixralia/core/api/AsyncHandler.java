// Stand-in for the platform's callback of an asynchronous API call.
package net.ixralia.core.api;

public interface AsyncHandler<T> {

	void success(T value);

	void failure(Throwable e);
}
