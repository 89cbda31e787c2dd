package com.dravivo.webui.feedback;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;

/**
 * Asks the client to download the content of a file document, in the browser window or as a
 * file to save.
 */
public class DownloadFileFeedback extends Feedback {
	private final IDravivoObject fileDocument;
	private final boolean showInBrowser;

	public DownloadFileFeedback(IDravivoObject fileDocument, boolean showInBrowser) {
		this.fileDocument = fileDocument;
		this.showInBrowser = showInBrowser;
	}

	public IDravivoObject getFileDocument() {
		return fileDocument;
	}

	public boolean isShowInBrowser() {
		return showInBrowser;
	}
}
