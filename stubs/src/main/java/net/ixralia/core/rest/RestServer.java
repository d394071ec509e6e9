// Stand-in for the platform's REST server: serves each contributed API interface over HTTP on
// localhost under /api, routed by its @Path and HTTP method annotations, and answers JSON (dates as
// epoch milliseconds, enums by name). Sign-in is not rebuilt: the X-BM-ApiKey header is not checked.
package net.ixralia.core.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixralia.core.context.SecurityContext;
import net.ixralia.eclipse.common.RunnableExtensionLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RestServer {

	private static final Logger logger = LoggerFactory.getLogger(RestServer.class);
	private static final ObjectMapper JSON = new ObjectMapper();

	private record Route(String httpMethod, Pattern path, int rootParams, Method method,
			IServerSideServiceFactory<?> factory) {
	}

	private final HttpServer server;
	private final List<Route> routes = new ArrayList<>();

	public RestServer(int port) throws IOException {
		List<IServerSideServiceFactory<?>> factories = new RunnableExtensionLoader<IServerSideServiceFactory<?>>()
				.loadExtensions("net.ixralia.core.rest", "apifactory", "factory", "class");
		for (IServerSideServiceFactory<?> factory : factories) {
			Path root = factory.factoryClass().getAnnotation(Path.class);
			int rootParams = regex(root.value()).matcher("").groupCount();
			for (Method method : factory.factoryClass().getMethods()) {
				for (Annotation a : method.getAnnotations()) {
					HttpMethod httpMethod = a.annotationType().getAnnotation(HttpMethod.class);
					if (httpMethod != null) {
						Path sub = method.getAnnotation(Path.class);
						String template = root.value() + (sub == null ? "" : "/" + sub.value());
						routes.add(new Route(httpMethod.value(), regex(template), rootParams, method, factory));
					}
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this::handle);
	}

	/** The HTTP server, so that the host can serve more contexts. */
	public HttpServer httpServer() {
		return server;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Pattern regex(String template) {
		StringBuilder regex = new StringBuilder();
		for (String part : template.split("/")) {
			if (!part.isEmpty()) {
				regex.append('/').append(part.startsWith("{") ? "([^/]+)" : Pattern.quote(part));
			}
		}
		return Pattern.compile(regex.toString());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getRawPath().substring("/api".length());
			for (Route route : routes) {
				Matcher m = route.path().matcher(path);
				if (route.httpMethod().equals(exchange.getRequestMethod()) && m.matches()) {
					String[] params = new String[route.rootParams()];
					for (int i = 0; i < params.length; i++) {
						params[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
					}
					answer(exchange, route, params);
					return;
				}
			}
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private void answer(HttpExchange exchange, Route route, String[] params) throws IOException {
		byte[] body;
		try {
			Object service = route.factory().instance(ServerSideServiceProvider.getProvider(SecurityContext.SYSTEM).getContext(),
					params);
			body = JSON.writeValueAsBytes(route.method().invoke(service));
		} catch (ReflectiveOperationException | RuntimeException e) {
			logger.error("{} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
			exchange.sendResponseHeaders(500, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}
}
