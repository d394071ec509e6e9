// Stand-in for the platform's configuration: a setting is read from a system property of that name,
// else from the environment variable of the same name in upper case with '.' as '_'.
package net.ixralia.core;

public final class Settings {

	private Settings() {
	}

	public static String get(String name, String defaultValue) {
		String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
		return value == null ? defaultValue : value;
	}
}
