/*
 * Enumerates the six states a job descriptor's status field can take.
 */
package net.ixralia.resilient.jobs.api;

import net.ixralia.core.api.BMApi;

@BMApi(version = "3")
public enum ResilientJobStatus {
	PENDING,
	RUNNING,
	RETRY,
	SUCCESS,
	FAILED,
	CANCELLED
}
