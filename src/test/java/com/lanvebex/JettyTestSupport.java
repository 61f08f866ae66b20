package com.lanvebex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the real web.xml (src/main/webapp) in one embedded Jetty shared by all tests,
 * sends HTTP requests to it and captures what the application logs.
 */
public abstract class JettyTestSupport {

	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	private static Server server;
	protected static WebAppContext webapp;
	protected static int port;

	static {
		// lets a test send its own Host header (LoadBalancerFilter checks the port of the request URL)
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		final PrintStream err = System.err;
		// Every byte written to System.err goes both to the console and into LOG, so tests can
		// read what the web app logged. This is installed when the class loads, before any server
		// starts.
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				err.write(b);
				// Synchronized because server threads log while a test reads or clears LOG.
				synchronized (LOG) { LOG.write(b); }
			}
		}, true));
	}

	protected static synchronized void startWebApp() throws Exception {
		// One server serves all test classes; later calls keep the running one.
		if (server != null) {
			return;
		}
		// Port 0 lets the system pick a free port, which is read back once the server has started.
		server = new Server(0);
		webapp = new WebAppContext("src/main/webapp", "/");
		// Classes come from the test class path first, so the web app and the tests share the same
		// classes.
		webapp.setParentLoaderPriority(true);
		// A failing start throws here instead of leaving the web app unavailable.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** An HTTP answer. */
	public static class Response {
		public int status;
		public String body;
		public HttpURLConnection connection;

		public String header(String name) {
			return connection.getHeaderField(name);
		}

		/** the session cookie set by this answer, as a Cookie header value, or null */
		public String sessionCookie() {
			final String c = header("Set-Cookie");
			// Keeps only the name=value part and drops attributes such as Path.
			return c == null ? null : c.split(";")[0];
		}
	}

	/** Sends a request; headers are given as name, value pairs. */
	protected static Response request(String method, String path, String... headers) throws Exception {
		final HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		con.setRequestMethod(method);
		// Redirects are returned as they are, so a test can check their status and headers.
		con.setInstanceFollowRedirects(false);
		// An odd last name without a value is ignored.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		final Response r = new Response();
		r.connection = con;
		r.status = con.getResponseCode();
		// From status 400 on, the body is in the error stream. That stream can be null, which
		// gives an empty body.
		final InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
		r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return r;
	}

	protected static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	protected static void clearLog() {
		synchronized (LOG) { LOG.reset(); }
	}

	/** What was logged since clearLog(), once it holds the expected text (or after 3 s). */
	protected static String waitForLog(String expected) throws InterruptedException {
		String text = "";
		// 60 tries 50 ms apart make about 3 s, which lets logging done on other threads catch up.
		for (int i = 0; i < 60; i++) {
			synchronized (LOG) { text = LOG.toString(StandardCharsets.UTF_8); }
			if (text.contains(expected)) {
				break;
			}
			Thread.sleep(50);
		}
		return text;
	}
}
