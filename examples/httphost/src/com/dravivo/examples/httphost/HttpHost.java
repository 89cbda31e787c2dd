/*
 * Runs the runtime over the JDK's built-in HTTP server. activate initializes the runtime with this
 * container and then starts a server whose one context at "/" passes every exchange to handle.
 * handle wraps the exchange in a Request, which has already read the whole body, and a Response,
 * which buffers the status, content type and body in memory. It then calls the runtime's
 * processRequest, and only afterwards sends headers and body with send. An exception thrown out of
 * processRequest replaces the buffered body with its message.
 */
package com.dravivo.examples.httphost;

import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * An example of the HTTP host that the runtime runs in, and no more: a project bundle whose component
 * serves HTTP on the port of the system property httphost.port (8080 without it) and hands each request
 * to the runtime's processRequest.
 */
@Component(immediate = true)
public class HttpHost implements IAppContainer {
	/**
	 * The component framework sets this through setRuntime before activate, which uses it.
	 */
	private IMxRuntime runtime;

	@Reference
	public void setRuntime(IMxRuntime runtime) {
		this.runtime = runtime;
	}

	@Activate
	public void activate() throws IOException {
		// The runtime is initialized before the server starts, so no request reaches it
		// uninitialized.
		runtime.initialize(this);
		// Integer.getInteger also falls back to 8080 when the property is not a number.
		int port = Integer.getInteger("httphost.port", 8080);
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		// The root context matches every path, so all requests, including /xas/, /file and /login,
		// go to handle.
		server.createContext("/", this::handle);
		server.start();
		System.out.println("HTTP host listening on port " + port + ".");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		Response response = new Response(exchange);
		try {
			runtime.processRequest(request, response);
		} catch (AdminException e) {
			response.setStatus(IMxRuntimeResponse.SERVICE_UNAVAILABLE);
			response.sendError(e.getMessage());
		} catch (Exception e) {
			response.setStatus(IMxRuntimeResponse.INTERNAL_SERVER_ERROR);
			// String.valueOf turns a missing message into "null", which sendError can then encode.
			response.sendError(String.valueOf(e.getMessage()));
		}
		// This runs after success or after a caught exception. Nothing reaches the client before
		// this point, so the status can still change during processRequest.
		response.send();
	}

	private class Request implements IMxRuntimeRequest {
		private final HttpExchange exchange;
		private final byte[] body;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			// Reading the body here lets getInputStream hand out a fresh stream over the same
			// bytes on every call.
			this.body = exchange.getRequestBody().readAllBytes();
		}

		public String getRequestString() {
			return exchange.getRequestURI().toString();
		}

		public String getParameter(String param) {
			// The raw query is split on & and =, and names and values are URL-decoded. For
			// example, "thumb&guid=5" gives "5" for guid and "" for thumb, and a name that is not
			// there gives null.
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					String[] nameValue = pair.split("=", 2);
					if (URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals(param)) {
						return nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
					}
				}
			}
			return null;
		}

		public String getCookie(String name) {
			// Each Cookie header is split on ";" and each pair trimmed; the first pair whose name
			// matches and that has a value wins. For example, "a=1; XASSESSIONID=abc" gives "abc".
			for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
				for (String cookie : header.split(";")) {
					String[] nameValue = cookie.trim().split("=", 2);
					if (nameValue[0].equals(name) && nameValue.length > 1) {
						return nameValue[1];
					}
				}
			}
			return null;
		}

		public boolean isFileUpload() {
			return false;
		}

		public String getRemoteAddr() {
			return exchange.getRemoteAddress().getAddress().getHostAddress();
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(body);
		}

		public InputStream getFileItemStream() {
			return null;
		}

		public String getFileItemName() {
			return null;
		}

		public String getResourcePath() {
			return exchange.getRequestURI().getPath();
		}

		public IAppContainer getContext() {
			return HttpHost.this;
		}

		public HttpServletRequest getHttpServletRequest() {
			return null;
		}

		public String getHeader(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		public byte[] createFingerprint() {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				// Hashes the remote address and the User-Agent header with SHA-256. A missing
				// header is hashed as the text "null", so such clients from one address share a
				// fingerprint.
				digest.update(getRemoteAddr().getBytes(StandardCharsets.UTF_8));
				digest.update(String.valueOf(getHeader("User-Agent")).getBytes(StandardCharsets.UTF_8));
				return digest.digest();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static class Response implements IMxRuntimeResponse {
		private final HttpExchange exchange;
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private Writer writer;
		/**
		 * The status is 200 unless set, and the encoding is the runtime's charset until
		 * setCharacterEncoding changes it.
		 */
		private int status = OK;
		private String contentType;
		private String characterEncoding = IMxRuntime.CHARSET;

		Response(HttpExchange exchange) {
			this.exchange = exchange;
		}

		void send() throws IOException {
			if (writer != null) {
				// The writer buffers encoded text; flushing it moves that text into body before
				// the body's size is taken.
				writer.flush();
			}
			if (contentType != null) {
				// The charset is added to the Content-Type header only when a content type was
				// set.
				exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=" + characterEncoding);
			}
			// An empty body is sent with length -1, which tells the HttpExchange there is no
			// response body; otherwise the exact length is sent.
			exchange.sendResponseHeaders(status, body.size() == 0 ? -1 : body.size());
			// Closing the response body stream ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				body.writeTo(out);
			}
		}

		public String getContentType() {
			return contentType;
		}

		public String getCharacterEncoding() {
			return characterEncoding;
		}

		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		public void setCharacterEncoding(String characterEncoding) {
			this.characterEncoding = characterEncoding;
		}

		public Writer getWriter() {
			if (writer == null) {
				// The writer is created once, in the encoding current at the first call; a later
				// setCharacterEncoding changes the header but not this writer.
				writer = new OutputStreamWriter(body, java.nio.charset.Charset.forName(characterEncoding));
			}
			return writer;
		}

		public void sendError(String errorString) {
			// Dropping the writer discards any text it still buffers, and the body is emptied.
			// Only the error text is then sent, as UTF-8 whatever encoding was set.
			writer = null;
			body.reset();
			body.writeBytes(errorString.getBytes(StandardCharsets.UTF_8));
		}

		public OutputStream getOutputStream() {
			// Raw bytes, such as a file download writes, go straight into the buffered body.
			return body;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setStatus(int status, String statusText) {
			this.status = status;
		}

		public void addHeader(String headerName, String headerValue) {
			exchange.getResponseHeaders().add(headerName, headerValue);
		}

		public void addCookie(String cookieName, String cookieValue) {
			// Uses path / and no Max-Age, so the cookie covers the whole site and ends with the
			// browser session.
			addCookie(cookieName, cookieValue, null, "/", -1, false);
		}

		public void addCookie(String cookieName, String cookieValue, String domain, String path, int maxAge, boolean secure) {
			StringBuilder header = new StringBuilder(cookieName + "=" + cookieValue);
			if (domain != null) {
				header.append("; Domain=").append(domain);
			}
			if (path != null) {
				header.append("; Path=").append(path);
			}
			// A negative maxAge leaves Max-Age out.
			if (maxAge >= 0) {
				header.append("; Max-Age=").append(maxAge);
			}
			if (secure) {
				header.append("; Secure");
			}
			exchange.getResponseHeaders().add("Set-Cookie", header.toString());
		}

		public void addCookie(String cookieName, String cookieValue, String domain, String path, int maxAge) {
			addCookie(cookieName, cookieValue, domain, path, maxAge, false);
		}

		public void addCookie(String cookieName, String cookieValue, boolean secure) {
			addCookie(cookieName, cookieValue, null, "/", -1, secure);
		}

		public HttpServletResponse getHttpServletResponse() {
			return null;
		}
	}
}
