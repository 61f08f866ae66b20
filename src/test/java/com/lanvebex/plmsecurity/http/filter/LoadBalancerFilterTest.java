/*
 * Checks the load-balancer probe filter on /lbprobe, which the shared web app configures as
 * server1 on port 8080. Each request states its constraints in the X-3ds-test-constraints header.
 * A match answers 200 with ping headers, another server or port answers 412, and missing or
 * unknown constraints answer 400. The test sets the Host header itself, so the request URL says
 * port 8080 even though Jetty listens elsewhere.
 */
package com.lanvebex.plmsecurity.http.filter;

import static org.junit.Assert.assertEquals;

import com.lanvebex.JettyTestSupport;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadBalancerFilterTest extends JettyTestSupport {

	private static final String CONSTRAINTS = "X-3ds-test-constraints";

	@BeforeClass
	public static void start() throws Exception {
		startWebApp();
	}

	/** web.xml configures serverName=server1, serverPort=8080: the request URL must say port 8080 */
	private static Response probe(String constraints, String... more) throws Exception {
		// Host and the constraints header come first, then any extra name, value pairs, which
		// request reads two at a time.
		final String[] headers = new String[4 + more.length];
		headers[0] = "Host";
		headers[1] = "localhost:8080";
		headers[2] = CONSTRAINTS;
		headers[3] = constraints;
		System.arraycopy(more, 0, headers, 4, more.length);
		return request("GET", "/lbprobe", headers);
	}

	@Test
	public void matchingServerAnswersOk() throws Exception {
		final Response r = probe("metadata=server1,port=8080,type=cookie", "Cookie", "SERVERID=server1");
		assertEquals(200, r.status);
		assertEquals("ok", r.header("X-3ds-test-ping-result"));
		assertEquals("server1:8080", r.header("X-3ds-test-ping-response-from"));
	}

	@Test
	public void otherServerOrPortAnswers412() throws Exception {
		assertEquals(412, probe("metadata=server2,port=8080,type=any").status);
		// With type=param the server id comes from the serverId query parameter rather than a
		// cookie.
		assertEquals(412, request("GET", "/lbprobe?serverId=server2", "Host", "localhost:8080", CONSTRAINTS, "port=8080,type=param").status);
		assertEquals(412, probe("port=9090,type=any").status);
	}

	@Test
	public void requestOnTheDefaultPortMatchesAServerConfiguredWithIt() throws Exception {
		// A second server holding only the filter, configured with port 80, checks that a request
		// URL without a port counts as the default port 80.
		final Server own = new Server(0);
		final ServletContextHandler context = new ServletContextHandler();
		final FilterHolder filter = context.addFilter(LoadBalancerFilter.class, "/lbprobe", EnumSet.of(DispatcherType.REQUEST));
		filter.setInitParameter("serverName", "server1");
		filter.setInitParameter("serverPort", "80");
		own.setHandler(context);
		own.start();
		// request always targets the static port, so it is switched to this server and restored in
		// finally for the other tests.
		final int shared = port;
		port = ((ServerConnector) own.getConnectors()[0]).getLocalPort();
		try {
			// the request URL http://localhost/lbprobe carries no port
			final Response r = request("GET", "/lbprobe", "Host", "localhost", CONSTRAINTS, "port=80,type=any");
			assertEquals(r.header("X-3ds-test-ping-result"), 200, r.status);
		} finally {
			port = shared;
			own.stop();
		}
	}

	@Test
	public void malformedConstraintsAnswer400() throws Exception {
		final Response r = probe("metadata=server1");
		assertEquals(400, r.status);
		assertEquals("Error: Missing required constraint(s) type, port to header " + CONSTRAINTS, r.header("X-3ds-test-ping-result"));
		assertEquals(400, probe("port=8080,type=other").status);
		assertEquals(400, request("GET", "/lbprobe", "Host", "localhost:8080").status);
	}
}
