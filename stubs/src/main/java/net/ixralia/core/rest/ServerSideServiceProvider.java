// Stand-in for the platform's server-side service provider: hands out the call context.
package net.ixralia.core.rest;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.core.jdbc.JdbcActivator;

public final class ServerSideServiceProvider {

	private final BmContext context;

	private ServerSideServiceProvider(BmContext context) {
		this.context = context;
	}

	public static ServerSideServiceProvider getProvider(SecurityContext securityContext) {
		return new ServerSideServiceProvider(
				new BmContext(securityContext, JdbcActivator.getInstance().getDataSource()));
	}

	public BmContext getContext() {
		return context;
	}
}
