// Stand-in for the platform's test database helper: each test starts on an empty database that
// holds the contributed schemas, and leaves it empty.
package net.ixralia.core.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class JdbcTestHelper {

	private static final JdbcTestHelper INSTANCE = new JdbcTestHelper();

	public static JdbcTestHelper getInstance() {
		return INSTANCE;
	}

	public void beforeTest() throws Exception {
		dropAll();
		JdbcActivator.getInstance().applySchemas();
	}

	public void afterTest() throws Exception {
		dropAll();
	}

	private void dropAll() throws SQLException {
		try (Connection con = JdbcActivator.getInstance().getDataSource().getConnection();
				Statement st = con.createStatement()) {
			st.execute("DROP SCHEMA IF EXISTS pgmq CASCADE; DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
	}
}
