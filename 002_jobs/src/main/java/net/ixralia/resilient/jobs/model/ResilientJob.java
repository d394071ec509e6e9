/*
 * Immutable job snapshot holding its type, target entity and label, domain, status, attempt count,
 * error text and timestamps.
 */
package net.ixralia.resilient.jobs.model;

import java.util.Date;
import java.util.UUID;

public record ResilientJob(
	UUID id,
	String type,
	String entityId,
	String entityLabel,
	String domainUid,
	ResilientJobStatus status,
	int attempt,
	String error,
	Date createdAt,
	Date updatedAt
) {}
