/*
 * Pairs a job with a boolean created flag, the result type of repository creation.
 */
package net.ixralia.resilient.jobs.model;

public record ResilientJobCreation(ResilientJob job, boolean created) {}
