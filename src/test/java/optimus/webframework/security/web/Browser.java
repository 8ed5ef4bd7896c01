/*
 * Test HTTP client for the running application on localhost. It wraps a java.net.http client whose
 * CookieManager carries the session cookie from one request to the next. get, post and postJson
 * all build their requests with request and run them through send. signIn posts the login form and
 * reports the redirect target, which location reduces to a path.
 */
package optimus.webframework.security.web;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A client of the started application that keeps its cookies, as a browser would, and does not
 * follow redirects.
 */
public class Browser {

	private final String base;
	/**
	 * Serves both as the client's cookie handler and as the store that cookie reads and setCookie
	 * writes, so a cookie set either way goes out with later requests.
	 */
	private final CookieManager cookies = new CookieManager();
	private final HttpClient client;

	public Browser(int port) {
		this.base = "http://localhost:" + port;
		this.client = HttpClient.newBuilder().cookieHandler(cookies).build();
	}

	public HttpResponse<String> get(String path, String... headers) {
		return send(request(path, headers).GET().build());
	}

	/** Posts name, value, name, value ... as a form. */
	public HttpResponse<String> post(String path, String... form) {
		// Even indices are names and the following entries values, each URL-encoded; for example
		// ("a", "1", "b", "x y") gives "a=1&b=x+y".
		String body = Stream.iterate(0, i -> i < form.length, i -> i + 2)
				.map(i -> encode(form[i]) + "=" + encode(form[i + 1])).collect(Collectors.joining("&"));
		return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build());
	}

	public HttpResponse<String> postJson(String path, String json, String... headers) {
		return send(request(path, headers).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build());
	}

	public HttpResponse<String> send(HttpRequest request) {
		return send(request, HttpResponse.BodyHandlers.ofString());
	}

	public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
		try {
			return client.send(request, handler);
		} catch (IOException | InterruptedException x) {
			// Wraps the checked exceptions in an unchecked one so tests need not declare them.
			throw new IllegalStateException(x);
		}
	}

	public HttpRequest.Builder request(String path, String... headers) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
		// Extra arguments are header name and value pairs; the builder is left alone when there
		// are none, because HttpRequest.Builder.headers throws on an empty array.
		return headers.length > 0 ? builder.headers(headers) : builder;
	}

	/** Signs in through the sign-in form; answers where it leads. */
	public String signIn(String tenantId, String username, String password, String... more) {
		// Extra fields such as _csrf are appended after the credentials.
		String[] form = Stream.concat(Stream.of("tenantId", tenantId, "username", username, "password", password),
				Stream.of(more)).toArray(String[]::new);
		return location(post("/login", form));
	}

	public String cookie(String name) {
		return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
				.map(HttpCookie::getValue).findFirst().orElse(null);
	}

	public void setCookie(String name, String value) {
		try {
			// Stores the cookie as if the server had sent it for the base URI, with Path=/ so it
			// goes out on every path.
			cookies.put(URI.create(base), Map.of("Set-Cookie", List.of(name + "=" + value + "; Path=/")));
		} catch (IOException x) {
			throw new IllegalStateException(x);
		}
	}

	public static String location(HttpResponse<?> response) {
		// Strips scheme, host and port so redirects compare as paths such as "/" or
		// "/login?logout"; returns null when there is no Location header.
		return response.headers().firstValue("Location").map(l -> l.replaceFirst("^http://localhost:\\d+", "")).orElse(null);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
