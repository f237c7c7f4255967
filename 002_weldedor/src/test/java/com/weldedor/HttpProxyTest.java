/*
 * Checks HttpProxy by running it as a servlet in an embedded Jetty server that forwards to a local
 * target HttpServer. The target records the method, URI, content type and body it receives, then
 * answers with fixed bytes or a 404. Each test sends requests to Jetty and compares what the
 * target saw and what came back. The server and port init parameters come from proxy(), and bad
 * values must make Jetty's start fail.
 */
package com.weldedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpProxyTest {
	/**
	 * Includes a zero byte and 0xFF, so the test fails if the body is passed through as text
	 * instead of raw bytes.
	 */
	private static final byte[] ANSWER = { 0, 1, (byte) 0xFF, 'o', 'k' };
	private HttpServer mTarget;
	private Server mJetty;
	private String mAsked = "";
	private String mAskedType = "";
	private String mAskedBody = "";

	@Before
	public void start() throws Exception {
		mTarget = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mTarget.createContext("/", ex -> {
			mAsked = ex.getRequestMethod() + " " + ex.getRequestURI();
			mAskedType = ex.getRequestHeaders().getFirst("Content-Type");
			mAskedBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			if (ex.getRequestURI().getPath().equals("/missing.aspx")) {
				// A length of -1 sends the 404 with no body, which lets proxyGet check that the
				// error status reaches the client.
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.sendResponseHeaders(200, ANSWER.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(ANSWER);
			}
		});
		mTarget.start();
		mJetty = proxy("localhost", String.valueOf(mTarget.getAddress().getPort()));
		mJetty.start();
	}

	@After
	public void stop() throws Exception {
		mJetty.stop();
		mTarget.stop(0);
	}

	private Server proxy(String server, String port) {
		Server tJetty = new Server(new InetSocketAddress("localhost", 0));
		ServletContextHandler tContext = new ServletContextHandler();
		ServletHolder tHolder = tContext.addServlet(HttpProxy.class, "/*");
		// A null server leaves the parameter unset, which is the case invalidInitParameters
		// expects to fail.
		if (server != null) {
			tHolder.setInitParameter("server", server);
		}
		tHolder.setInitParameter("port", port);
		// Init order 0 makes the servlet initialise when Jetty starts, so invalid parameters
		// surface as a ServletException from start() instead of on the first request.
		tHolder.setInitOrder(0);
		tJetty.setHandler(tContext);
		return tJetty;
	}

	private HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL("http://localhost:" + mJetty.getURI().getPort() + path).openConnection();
	}

	@Test
	public void proxyGet() throws IOException {
		HttpURLConnection tConn = open("/GetUnicodeSysWord.aspx?Text=%EE%80%80");
		assertEquals(200, tConn.getResponseCode());
		assertArrayEquals(ANSWER, tConn.getInputStream().readAllBytes());
		// The target should see the query still percent-encoded; %EE%80%80 is the UTF-8 form of
		// U+E000.
		assertEquals("GET /GetUnicodeSysWord.aspx?Text=%EE%80%80", mAsked);
		// The target sent "text/xml; charset=utf-8" with a space, but the client is expected to
		// see the form without one.
		assertEquals("text/xml;charset=utf-8", tConn.getContentType());
		assertEquals(404, open("/missing.aspx").getResponseCode());
	}

	@Test
	public void proxyPost() throws IOException {
		HttpURLConnection tConn = open("/CreateWords.aspx");
		tConn.setDoOutput(true);
		tConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		tConn.getOutputStream().write("Text=abc".getBytes(StandardCharsets.UTF_8));
		// Reading the input stream sends the request, so the body written above is delivered
		// first.
		assertArrayEquals(ANSWER, tConn.getInputStream().readAllBytes());
		assertEquals("POST /CreateWords.aspx", mAsked);
		assertEquals("application/x-www-form-urlencoded", mAskedType);
		assertEquals("Text=abc", mAskedBody);
	}

	@Test
	public void invalidInitParameters() throws Exception {
		assertInitFails(null, "8081", "Init parameter \"server\" is invalid");
		assertInitFails("localhost", "port", "Init parameter \"port\" is invalid");
	}

	private void assertInitFails(String server, String port, String message) throws Exception {
		Server tJetty = proxy(server, port);
		try {
			tJetty.start();
			fail("init accepted server=" + server + " port=" + port);
		} catch (ServletException ex) {
			assertEquals(message, ex.getMessage());
		} finally {
			// Stopping in finally releases the Jetty port even when the start unexpectedly
			// succeeds and fail() throws.
			tJetty.stop();
		}
	}
}
