// Stand-in for the platform's soft reset: run() calls each registered hook once; a hook may
// unregister itself while it runs.
package net.ixralia.lifecycle.helper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SoftReset {

	public interface RegCleaner {
		void cleanup();
	}

	private static final List<Runnable> HOOKS = new CopyOnWriteArrayList<>();

	private SoftReset() {
	}

	public static RegCleaner register(Runnable hook) {
		HOOKS.add(hook);
		return () -> HOOKS.remove(hook);
	}

	public static void run() {
		for (Runnable hook : HOOKS) {
			hook.run();
		}
	}
}
