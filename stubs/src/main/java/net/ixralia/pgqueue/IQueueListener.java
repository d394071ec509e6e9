// Stand-in for the platform's queue library: wakes a consumer when its queue may hold messages.
package net.ixralia.pgqueue;

public interface IQueueListener {

	/** Runs callback at once, then each time the queue may have new messages, on the listener's thread. */
	void start(Runnable callback);

	/** Stops listening, interrupting a callback that waits, and releases the connection. */
	void close();
}
