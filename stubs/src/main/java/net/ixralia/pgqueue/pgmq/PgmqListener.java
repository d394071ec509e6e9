// Stand-in for the platform's PGMQ listener: on its own thread and connection, runs the callback at
// once, then after each notification for its queue and at least every maxPollingMs.
package net.ixralia.pgqueue.pgmq;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import net.ixralia.pgqueue.IQueueListener;

import org.postgresql.PGConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgmqListener implements IQueueListener {

	private static final Logger logger = LoggerFactory.getLogger(PgmqListener.class);

	private static final int DEFAULT_MAX_POLLING_MS = 1000;

	private final DataSource dataSource;
	private final String queueName;
	private final int maxPollingMs;
	private volatile boolean running;
	private Thread thread;

	public PgmqListener(DataSource dataSource, String queueName) {
		this(dataSource, queueName, DEFAULT_MAX_POLLING_MS);
	}

	public PgmqListener(DataSource dataSource, String queueName, int maxPollingMs) {
		this.dataSource = dataSource;
		this.queueName = queueName;
		this.maxPollingMs = maxPollingMs;
	}

	@Override
	public synchronized void start(Runnable callback) {
		running = true;
		thread = new Thread(() -> listen(callback), "pgmq-listener-" + queueName);
		thread.setDaemon(true);
		thread.start();
	}

	private void listen(Runnable callback) {
		try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
			st.execute("LISTEN " + PgmqQueue.channel(queueName));
			PGConnection pg = con.unwrap(PGConnection.class);
			while (running) {
				try {
					callback.run();
				} catch (RuntimeException e) {
					logger.error("Callback of queue {} failed", queueName, e);
				}
				if (running) {
					pg.getNotifications(maxPollingMs);
				}
			}
		} catch (SQLException e) {
			if (running) {
				logger.error("Listener of queue {} stopped", queueName, e);
			}
		}
	}

	@Override
	public synchronized void close() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(maxPollingMs + 5000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}
}
