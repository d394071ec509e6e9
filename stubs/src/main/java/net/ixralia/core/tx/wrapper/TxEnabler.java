// Stand-in for the platform's transaction wrapper: one transaction per outermost call on
// JdbcActivator's data source (nested calls join it), committed on return, rolled back on exception.
package net.ixralia.core.tx.wrapper;

import java.util.function.Supplier;

import net.ixralia.core.jdbc.JdbcActivator;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public final class TxEnabler {

	private static final TransactionTemplate TEMPLATE = new TransactionTemplate(
			new DataSourceTransactionManager(JdbcActivator.getInstance().getDataSource()));

	private TxEnabler() {
	}

	public static <T> T atomically(Supplier<T> work) {
		return TEMPLATE.execute(status -> work.get());
	}

	public static void atomically(Runnable work) {
		TEMPLATE.executeWithoutResult(status -> work.run());
	}
}
