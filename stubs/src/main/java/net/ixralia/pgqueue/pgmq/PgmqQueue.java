// Stand-in for the platform's PGMQ client, on plain tables: queue X is table pgmq.q_X
// (msg_id, read_ct, enqueued_at, vt, message jsonb); a push notifies channel pgmq_q_x on commit.
package net.ixralia.pgqueue.pgmq;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class PgmqQueue {

	public record MsgResult(long id, String msg) {
	}

	private final DataSource dataSource;

	public PgmqQueue(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void createQueue(String name) {
		update("CREATE SCHEMA IF NOT EXISTS pgmq; CREATE TABLE IF NOT EXISTS " + table(name)
				+ " (msg_id bigserial PRIMARY KEY, read_ct integer NOT NULL DEFAULT 0,"
				+ " enqueued_at timestamptz NOT NULL DEFAULT now(), vt timestamptz NOT NULL DEFAULT now(),"
				+ " message jsonb)");
	}

	/** Stores text as a JSON string. */
	public void push(String name, String text) {
		update("INSERT INTO " + table(name) + " (message) VALUES (to_jsonb(?::text))", text);
		update("SELECT pg_notify(?, '')", channel(name));
	}

	/** Reserves the oldest visible message for vtSeconds, or returns null. */
	public MsgResult next(String name, int vtSeconds) {
		String sql = "UPDATE " + table(name) + " SET vt = now() + ? * interval '1 second', read_ct = read_ct + 1"
				+ " WHERE msg_id = (SELECT msg_id FROM " + table(name)
				+ " WHERE vt <= now() ORDER BY msg_id LIMIT 1 FOR UPDATE SKIP LOCKED)"
				+ " RETURNING msg_id, message::text";
		try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, vtSeconds);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new MsgResult(rs.getLong(1), rs.getString(2)) : null;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void setVt(String name, long msgId, int vtSeconds) {
		update("UPDATE " + table(name) + " SET vt = now() + ? * interval '1 second' WHERE msg_id = ?", vtSeconds, msgId);
	}

	/** Deletes the message. */
	public void commit(String name, long msgId) {
		update("DELETE FROM " + table(name) + " WHERE msg_id = ?", msgId);
	}

	static String channel(String name) {
		return table(name).replace('.', '_').toLowerCase();
	}

	private static String table(String name) {
		// The name is part of an identifier, so it cannot be bound as a parameter.
		if (name == null || !name.matches("[A-Za-z0-9_]+")) {
			throw new IllegalArgumentException("Invalid queue name " + name);
		}
		return "pgmq.q_" + name;
	}

	private void update(String sql, Object... params) {
		try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
