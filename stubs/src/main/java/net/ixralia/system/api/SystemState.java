// Stand-in for the platform's core states: the two that plug-ins react to here.
package net.ixralia.system.api;

public enum SystemState {
	CORE_STATE_RUNNING, CORE_STATE_STOPPING
}
