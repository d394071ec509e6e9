// Stand-in for the platform's state listener, contributed to extension point
// net.ixralia.system.stateobserver.listener (element listener, attribute class).
package net.ixralia.system.stateobserver;

import net.ixralia.system.api.SystemState;

public interface IStateListener {

	void stateChanged(SystemState state);
}
