package com.dravivo.m2ee.api;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * This wraps one HTTP request for the runtime. getHttpServletRequest exposes the underlying
 * servlet request.
 */
public interface IMxRuntimeRequest {

	public String getRequestString();

	public String getParameter(String param);

	public String getCookie(String name);

	public boolean isFileUpload();

	public String getRemoteAddr();

	public InputStream getInputStream() throws IOException;

	public InputStream getFileItemStream() throws IOException;

	public String getFileItemName();

	public String getResourcePath();

	/**
	 * Gets the context this request is part of
	 * @return an IAppContainer for the context
	 */
	public IAppContainer getContext();

	/**
	 * Gets the underlying HttpServletRequest for the request
	 * @return the HttpServletRequest
	 */
	public HttpServletRequest getHttpServletRequest();

	public String getHeader(String name);

	/**
	 * The fingerprint is a byte array, so compare two of them with Arrays.equals, not ==.
	 */
	public byte[] createFingerprint();
}
