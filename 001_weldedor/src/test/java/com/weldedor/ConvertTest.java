/*
 * Tests the two converters against a local HTTP server that returns a canned XML answer. Each test
 * sets mAnswer before calling convert, then checks the request the server recorded in mAsked and
 * the converter's result or return code.
 */
package com.weldedor;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ConvertTest {
	private HttpServer mServer;
	private String mAnswer = "";
	private String mAsked = "";

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and port() reads it back so parallel runs don't
		// clash.
		mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		mServer.createContext("/", ex -> {
			// The raw query is decoded so that assertions can compare it against the plain
			// characters passed to convert.
			mAsked = ex.getRequestURI().getPath() + " " + URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			byte[] body = mAnswer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	private int port() {
		return mServer.getAddress().getPort();
	}

	@Test
	public void eudcToUnicode() {
		// E000 maps to 20BB7, which lies above the Basic Multilingual Plane, so the expected
		// result holds the surrogate pair D842 DFB7.
		mAnswer = "<Words><Mapping src=\"E000\" dest=\"20BB7\"/><Mapping src=\"E001\" dest=\"4E0A\"/></Words>";
		EUDCUnicodeConvert tConvert = new EUDCUnicodeConvert();
		assertEquals(tConvert.RETURN_SUCCESS, tConvert.convert("localhost", port(), "a\uE000b\uE001"));
		assertEquals("/GetUnicodeSysWord.aspx Text=a\uE000b\uE001", mAsked);
		assertEquals("a\uD842\uDFB7b\u4E0A", tConvert.getResult());
	}

	@Test
	public void unicodeToEudc() {
		mAnswer = "<Words><Mapping src=\"20BB7\" dest=\"E000\"/></Words>";
		UnicodeEUDConvert tConvert = new UnicodeEUDConvert();
		assertEquals(tConvert.RETURN_SUCCESS, tConvert.convert("localhost", port(), "a\uD842\uDFB7b\uD840\uDC00"));
		assertEquals("/CreateWords.aspx Text=a\uD842\uDFB7b\uD840\uDC00", mAsked);
		// U+20000 (D840 DC00) has no mapping in the answer, so it is expected to stay unchanged
		// while E000 replaces 20BB7.
		assertEquals("a\uE000b\uD840\uDC00", tConvert.getResult());
	}

	@Test
	public void errorCodes() {
		EUDCUnicodeConvert tConvert = new EUDCUnicodeConvert();
		mAnswer = "<Words></Words>";
		assertEquals(tConvert.RETURN_TABLE_NO_RECORD, tConvert.convert("localhost", port(), "\uE000"));
		mAnswer = "<Words><Mapping src=\"E000\" dest=\"0\"/></Words>";
		// A mapping whose dest is 0 is expected to give RETURN_TABLE_ERROR rather than
		// RETURN_TABLE_NO_RECORD.
		assertEquals(tConvert.RETURN_TABLE_ERROR, tConvert.convert("localhost", port(), "\uE000"));
		// The port is read before stopping, so the next call targets a port with no listener and
		// must report RETURN_EXCEPTION.
		int nPort = port();
		mServer.stop(0);
		assertEquals(tConvert.RETURN_EXCEPTION, tConvert.convert("localhost", nPort, "\uE000"));
	}
}
