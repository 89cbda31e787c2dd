/*
 * Abstracts an HTTP response for the runtime: status, content type, encoding, headers, cookies, a
 * body written through a writer or stream, and access to the underlying servlet response. The
 * status constants mix standard HTTP codes with nonstandard ones.
 */
package com.dravivo.m2ee.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

public interface IMxRuntimeResponse {

	/**
	 * HTTP codes used by the mx runtime
	 */
	public static final int OK = 200;
	public static final int SEE_OTHER = 303;
	public static final int NOT_MODIFIED = 304;
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int NEED_PAYMENT = 402;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int METHOD_NOT_ALLOWED = 405;
	/**
	 * 460 is outside the standard HTTP code set, so a generic client treats it as a plain 4xx
	 * client error.
	 */
	public static final int SESSION_KILLED = 460;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int SERVICE_UNAVAILABLE = 503;

	/**
	 * Dravivo runtime specific HTTP codes
	 */
	public static final int XAS_ERROR_CODE = 560;
	/**
	 * 551 and 560 are nonstandard; HTTP clients that do not know them treat them by class, here as
	 * a generic 500 server error.
	 */
	public static final int DATAVALIDATION_ERROR_CODE = 551;

	public String getContentType();

	public String getCharacterEncoding();

	public void setContentType(String contentType);

	public void setCharacterEncoding(String characterEncoding);

	public Writer getWriter() throws IOException;

	public void sendError(String errorString);

	public OutputStream getOutputStream() throws IOException;

	public void setStatus(int status);

	public void setStatus(int status, String statusText);

	public void addHeader(String headerName, String headerValue);

	public void addCookie(String cookieName, String cookieValue);

	public void addCookie(String cookieName, String cookieValue, String domain, String path, int maxAge, boolean secure);

	public void addCookie(String cookieName, String cookieValue, String domain, String path, int maxAge);

	public void addCookie(String cookieName, String cookieValue, boolean secure);

	public HttpServletResponse getHttpServletResponse();
}
