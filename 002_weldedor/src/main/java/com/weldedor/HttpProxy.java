/*
 * A servlet that relays each incoming GET or POST to a fixed backend host and port taken from init
 * parameters, then copies the backend's status and content type back, plus the body on a 200
 * reply. init builds the URL prefix once. doGet strips the context and servlet paths from the
 * request URI, adds the query string and passes the result to writeBinary, which opens the backend
 * connection. doPost delegates to doGet, so writeBinary decides POST handling from the request's
 * own method.
 */
package com.weldedor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpProxy extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private String mTargetURLPrefix = "";// Web服务器的URL前缀
	private boolean mTrace = false; // true:打印log，false:不打印log

	public void init(ServletConfig config) throws ServletException {
		// 初始化Web服务器参数
		String server = "";
		int port = 0;
		String logFlag = "";

		// 解析参数
		server = config.getInitParameter("server");
		if ((server == null) || (server.length() == 0)) {
			throw new ServletException("Init parameter \"server\" is invalid");
		}

		try {
			// A missing port also lands in the catch, since parseInt throws NumberFormatException
			// on null.
			port = Integer.parseInt(config.getInitParameter("port"));
		} catch (NumberFormatException ex) {
			throw new ServletException("Init parameter \"port\" is invalid");
		}

		logFlag = config.getInitParameter("log");
		// Any value other than exactly "true", including null, leaves tracing off.
		if (logFlag != null && logFlag.equals("true")) {
			mTrace = true;
		}

		mTargetURLPrefix = "http://" + server + ":" + port;
		writeLog("mTargetURLPrefix is " + mTargetURLPrefix);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String appName = request.getContextPath();
		String servletPath = request.getServletPath();
		String srcURI = request.getRequestURI();
		String srcQueryString = request.getQueryString();
		String targetURL = "";

		// A URI ending in '*' is not forwarded, and the client gets the container's default empty
		// response.
		if (srcURI.charAt(srcURI.length() - 1) == '*')
			return;

		// 对服务器地址做替换，如srcURI = /weblogic/ReportServer，则ServerAddress =
		// http://192.168.18.113:100/ReportServer
		// 问号前的参数：
		// server + servletName
		// 问号后的参数:
		// 不用关心
		if (srcQueryString == null) {
			srcQueryString = "";
		} else {
			srcQueryString = "?" + srcQueryString;
		}

		// 去掉siteName和servletName
		srcURI = srcURI.replaceAll(appName, "");
		srcURI = srcURI.replaceAll(servletPath, "");
		// Restores the leading slash so the path joins the prefix. For example,
		// "/app/proxy/ReportServer" with "/app" and "/proxy" removed gives "/ReportServer".
		if (srcURI.length() > 0 && srcURI.charAt(0) != '/') {
			srcURI = "/" + srcURI;
		}

		targetURL = mTargetURLPrefix + srcURI + srcQueryString;
		writeLog(targetURL);

		writeBinary(targetURL, request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	private void writeBinary(String srcURL, HttpServletRequest request, HttpServletResponse response) throws IOException {
		URL url = new URL(srcURL);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

		httpConn.setRequestMethod("GET");
		httpConn.setRequestProperty("User-Agent", "Mozilla/5.0");
		// Only a POST sends its body and Content-Type on to the backend. The body must be written
		// before getResponseCode, which sends the request.
		if (request.getMethod().equals("POST")) {
			// 转发POST的内容和Content-Type
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setRequestProperty("Content-Type", request.getContentType());
			OutputStream postStream = httpConn.getOutputStream();
			request.getInputStream().transferTo(postStream);
			postStream.close();
		}
		int responseCode = httpConn.getResponseCode();
		// 转发服务器的状态码和Content-Type
		response.setStatus(responseCode);
		response.setContentType(httpConn.getContentType());

		// For any other status, only the status and content type reach the client, with no body.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// Content-Length may be missing (-1) or inaccurate, so collect the body dynamically
			int length = httpConn.getContentLength();
			// A missing length of -1 becomes an initial capacity of 0. The buffer grows as bytes
			// arrive.
			ByteArrayOutputStream content = new ByteArrayOutputStream(Math.max(length, 0));
			int read = -1;
			byte[] buffer = new byte[4096];
			InputStream inputStream = httpConn.getInputStream();
			
			while ((read = inputStream.read(buffer)) != -1) {
				content.write(buffer, 0, read);
			}
			inputStream.close();

			OutputStream outputStream = response.getOutputStream();
			// The whole body is held in memory before any of it is written to the client.
			outputStream.write(content.toByteArray());
			outputStream.flush();
		}
	}

	// -------------------
	// 实用函数
	// -------------------

	private void writeLog(String msg) { // 打印LOG
		if (mTrace)
			System.out.println(msg);
	}

}
