/*
 * start applies the schemas, then starts the REST server with the page handler at "/", then loads
 * the contributed state listeners and sends them RUNNING, so listeners see the database and the
 * HTTP server ready. stop sends STOPPING to those same listeners before shutting the server. main
 * starts on the configured port and registers stop as a shutdown hook.
 */
package net.ixralia.resilient.jobs.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Objects;

import net.ixralia.core.Settings;
import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.rest.RestServer;
import net.ixralia.eclipse.common.RunnableExtensionLoader;
import net.ixralia.system.api.SystemState;
import net.ixralia.system.stateobserver.IStateListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program: a short host that does the platform's part and no more. It applies the schemas that
 * the plug-ins ship, serves the REST API and the pages under classpath folder www/ on localhost,
 * tells the contributed state listeners CORE_STATE_RUNNING, and CORE_STATE_STOPPING when stopped.
 */
public final class Host {

	private static final Logger logger = LoggerFactory.getLogger(Host.class);

	private final List<IStateListener> listeners;
	private final RestServer rest;

	private Host(List<IStateListener> listeners, RestServer rest) {
		this.listeners = listeners;
		this.rest = rest;
	}

	public static void main(String[] args) throws Exception {
		// The port comes from setting ixralia.http.port, 8090 by default; a value that is not a
		// number fails in parseInt.
		Host host = start(Integer.parseInt(Settings.get("ixralia.http.port", "8090")));
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		logger.info("Host running on http://localhost:{}/", host.port());
	}

	/** Starts the host; port 0 takes a free port. */
	public static Host start(int port) throws Exception {
		JdbcActivator.getInstance().applySchemas();
		RestServer rest = new RestServer(port);
		// HttpServer dispatches to the longest matching context path, so "/" only receives
		// requests that no more specific context claims.
		rest.httpServer().createContext("/", Host::servePage);
		rest.start();
		// Listeners are the classes contributed to net.ixralia.system.stateobserver under element
		// listener, attribute class.
		Host host = new Host(new RunnableExtensionLoader<IStateListener>()
				.loadExtensions("net.ixralia.system.stateobserver", "listener", "listener", "class"), rest);
		host.notifyListeners(SystemState.CORE_STATE_RUNNING);
		return host;
	}

	public int port() {
		return rest.port();
	}

	public void stop() {
		notifyListeners(SystemState.CORE_STATE_STOPPING);
		rest.stop();
		logger.info("Host stopped");
	}

	private void notifyListeners(SystemState state) {
		for (IStateListener listener : listeners) {
			listener.stateChanged(state);
		}
	}

	/**
	 * Maps the request path to a classpath resource under www, adding index.html to paths ending
	 * in '/': "/" becomes www/index.html and "/app/x.js" becomes www/app/x.js. A path containing
	 * ".." gets 404 without any lookup, as does a missing resource.
	 */
	private static void servePage(HttpExchange exchange) throws IOException {
		// Closing the exchange through try-with-resources ends it on every path, 404 included.
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String name = "www" + (path.endsWith("/") ? path + "index.html" : path);
			try (InputStream in = path.contains("..") ? null : Host.class.getClassLoader().getResourceAsStream(name)) {
				if (in == null) {
					// Length -1 sends the status with no body.
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				byte[] body = in.readAllBytes();
				// .js files get text/javascript explicitly; other types are guessed from the file
				// name, falling back to application/octet-stream.
				exchange.getResponseHeaders().set("Content-Type", name.endsWith(".js") ? "text/javascript"
						: Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(name), "application/octet-stream"));
				// The body is read in full first so its exact length goes into the header.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
		}
	}
}
