// Stand-in for the platform's call context: who calls, and the data source that services use.
package net.ixralia.core.rest;

import javax.sql.DataSource;

import net.ixralia.core.context.SecurityContext;

public record BmContext(SecurityContext securityContext, DataSource dataSource) {
}
