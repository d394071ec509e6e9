// Stand-in for the platform's repository registry: plug-ins contribute
// <repository interface="..." class="..."/> to net.ixralia.repository.provider.repository, and the
// class is built over the context's data source.
package net.ixralia.repository.provider;

import javax.sql.DataSource;

import net.ixralia.core.rest.BmContext;
import net.ixralia.eclipse.common.RunnableExtensionLoader;

import org.w3c.dom.Element;

public final class RepositoryProvider {

	private RepositoryProvider() {
	}

	public static <T> T instance(Class<T> type, BmContext context) {
		for (Element e : RunnableExtensionLoader.elements("net.ixralia.repository.provider.repository", "repository")) {
			if (type.getName().equals(e.getAttribute("interface"))) {
				try {
					return type.cast(Class.forName(e.getAttribute("class"), true, RunnableExtensionLoader.classLoader())
							.getConstructor(DataSource.class).newInstance(context.dataSource()));
				} catch (ReflectiveOperationException ex) {
					throw new IllegalStateException("Cannot build repository " + e.getAttribute("class"), ex);
				}
			}
		}
		throw new IllegalStateException("No repository registered for " + type.getName());
	}
}
