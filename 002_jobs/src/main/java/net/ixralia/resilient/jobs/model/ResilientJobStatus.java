/*
 * The six lifecycle states a job's status field can hold.
 */
package net.ixralia.resilient.jobs.model;

public enum ResilientJobStatus {
	PENDING, RUNNING, RETRY, SUCCESS, FAILED, CANCELLED
}
