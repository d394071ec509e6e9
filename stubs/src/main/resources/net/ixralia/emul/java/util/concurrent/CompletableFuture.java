// Stand-in: GWT emulation of java.util.concurrent.CompletableFuture (GWT has none), with only what
// the project and its example call. It is GWT super-source, kept out of javac's source roots.
package java.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class CompletableFuture<T> {

	private final List<BiConsumer<T, Throwable>> callbacks = new ArrayList<>();
	private boolean done;
	private T value;
	private Throwable error;

	public boolean complete(T value) {
		return finish(value, null);
	}

	public boolean completeExceptionally(Throwable error) {
		return finish(null, error);
	}

	/** Runs action with the value or the error once done; the future returned completes the same way. */
	public CompletableFuture<T> whenComplete(BiConsumer<? super T, ? super Throwable> action) {
		CompletableFuture<T> next = new CompletableFuture<>();
		BiConsumer<T, Throwable> callback = (v, e) -> {
			action.accept(v, e);
			next.finish(v, e);
		};
		if (done) {
			callback.accept(value, error);
		} else {
			callbacks.add(callback);
		}
		return next;
	}

	private boolean finish(T v, Throwable e) {
		if (done) {
			return false;
		}
		done = true;
		value = v;
		error = e;
		for (BiConsumer<T, Throwable> callback : callbacks) {
			callback.accept(v, e);
		}
		callbacks.clear();
		return true;
	}
}
