package com.dravivo.webui.reporting.internal;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

/**
 * Unchecked, so callers need not declare it. The message is passed to DravivoRuntimeException.
 */
public class ReportingRuntimeException extends DravivoRuntimeException {

	private static final long serialVersionUID = -2853620351111804204L;
	public ReportingRuntimeException(){}
	public ReportingRuntimeException(String cause){
		super(cause);
	}
}
