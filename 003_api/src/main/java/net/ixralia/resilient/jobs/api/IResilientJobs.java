/*
 * Exposes a read-only REST listing of job descriptors under a per-domain path.
 */
package net.ixralia.resilient.jobs.api;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import net.ixralia.core.api.BMApi;

@BMApi(version = "3")
@Path("/resilient_jobs/{domainUid}")
public interface IResilientJobs {

	@GET
	@Path("_list")
	List<ResilientJobDescriptor> list();
}
