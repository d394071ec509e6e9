// Stand-in for the platform's security context: only the system identity is used here.
package net.ixralia.core.context;

public final class SecurityContext {

	public static final SecurityContext SYSTEM = new SecurityContext();

	private SecurityContext() {
	}
}
