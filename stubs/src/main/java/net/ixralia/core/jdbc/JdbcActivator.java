// Stand-in for the platform's JDBC plug-in: one PostgreSQL data source from settings, whose
// connections join the transaction that TxEnabler runs on the same thread.
package net.ixralia.core.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import net.ixralia.core.Settings;
import net.ixralia.eclipse.common.RunnableExtensionLoader;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.w3c.dom.Element;

public final class JdbcActivator {

	/** Plug-ins contribute their SQL schema here: element schema, attribute resource (a classpath path). */
	public static final String SCHEMA_POINT = "net.ixralia.core.jdbc.schema";

	private static final JdbcActivator INSTANCE = new JdbcActivator();

	private final DataSource dataSource;

	private JdbcActivator() {
		PGSimpleDataSource pg = new PGSimpleDataSource();
		pg.setUrl(Settings.get("ixralia.db.url", "jdbc:postgresql://localhost:5432/ixralia"));
		pg.setUser(Settings.get("ixralia.db.user", "ixralia"));
		pg.setPassword(Settings.get("ixralia.db.password", "ixralia"));
		dataSource = new TransactionAwareDataSourceProxy(pg);
	}

	public static JdbcActivator getInstance() {
		return INSTANCE;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/** Runs every contributed schema script; the scripts are written to be run again. */
	public void applySchemas() throws SQLException, IOException {
		for (Element schema : RunnableExtensionLoader.elements(SCHEMA_POINT, "schema")) {
			String resource = schema.getAttribute("resource");
			try (InputStream in = RunnableExtensionLoader.classLoader().getResourceAsStream(resource)) {
				if (in == null) {
					throw new IOException("Schema resource not found: " + resource);
				}
				try (Connection con = dataSource.getConnection(); Statement st = con.createStatement()) {
					st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
		}
	}
}
