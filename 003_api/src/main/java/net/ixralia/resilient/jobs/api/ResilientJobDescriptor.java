/*
 * Public-field data holder for one job, used as the element type of every list call; its status
 * field takes a ResilientJobStatus value.
 */
package net.ixralia.resilient.jobs.api;

import java.util.Date;

import net.ixralia.core.api.BMApi;

@BMApi(version = "3")
public class ResilientJobDescriptor {
	public String id;
	public String type;
	public String entityId;
	public String domainUid;
	public ResilientJobStatus status;
	public int attempt;
	public String error;
	public Date createdAt;
	public Date updatedAt;
}
