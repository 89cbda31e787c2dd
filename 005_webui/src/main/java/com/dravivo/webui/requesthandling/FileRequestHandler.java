package com.dravivo.webui.requesthandling;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.requesthandling.RequestHandler;
import com.dravivo.basis.session.UserSession;
import com.dravivo.filedocumentprocessor.FileDocumentProcessor;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.webui.internal.WebUI;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * The stored contents of file documents, under the access rights of the session that the session
 * cookie names; a document that a download feedback handed to the session (such as a grid's
 * export, stored by the system) is the session's to fetch. A request at PATH with the parameter
 * "guid", the id of a file document, is answered with its contents (with "thumb=true" an image's
 * thumbnail); a document to be deleted after its download is deleted then. A file upload stores
 * the file into the file document or image of "guid", an image with a thumbnail that fits "width"
 * and "height" (a missing one 0: see FileDocumentProcessor.storeImage).
 */
public class FileRequestHandler implements RequestHandler {
	public static final String PATH = "/file";

	private final WebUI webUI;
	private final ClientRequestHandler client;

	public FileRequestHandler(WebUI webUI, ClientRequestHandler client) {
		this.webUI = webUI;
		this.client = client;
	}

	@Override
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception {
		try {
			UserSession session = client.getSession(request);
			if (session == null) {
				throw new ClientRequestHandler.RequestRefused(IMxRuntimeResponse.UNAUTHORIZED, "The request has no session");
			}
			IContext context = session.createContext();
			String guid = request.getParameter("guid");
			long id;
			try {
				id = Long.parseLong(guid);
			} catch (NumberFormatException e) {
				throw new ClientRequestHandler.RequestRefused(IMxRuntimeResponse.BAD_REQUEST, "No file document id: " + guid);
			}
			boolean handedOut = session.getId().equals(webUI.getDownloads().get(id));
			IDravivoObject document = core().retrieveId(handedOut ? context.createSudoClone() : context, core().createDravivoIdentifier(id));
			if (document == null || !core().isSubClassOf("System.FileDocument", document.getType())) {
				throw new ClientRequestHandler.RequestRefused(IMxRuntimeResponse.NOT_FOUND, "No file document " + guid);
			}
			if (request.isFileUpload()) {
				upload(request, context, document);
				ClientRequestHandler.answer(response, IMxRuntimeResponse.OK, new JSONObject());
			} else {
				download(request, response, context, document);
			}
		} catch (ClientRequestHandler.RequestRefused e) {
			ClientRequestHandler.answerError(response, e.getStatus(), e.getMessage());
		} catch (Exception e) {
			client.answerFailure(response, e);
		}
	}

	private void download(IMxRuntimeRequest request, IMxRuntimeResponse response, IContext context, IDravivoObject document) throws Exception {
		IContext sudo = context.createSudoClone();
		if (!Boolean.TRUE.equals(document.getValue(sudo, "HasContents"))) {
			throw new ClientRequestHandler.RequestRefused(IMxRuntimeResponse.NOT_FOUND, "File document " + document.getId().toLong() + " has no contents");
		}
		boolean thumbnail = Boolean.parseBoolean(request.getParameter("thumb"));
		FileDocumentProcessor files = core().fileDocuments();
		try (InputStream contents = thumbnail ? files.getImage(context, document, true) : files.getFileDocument(context, document)) {
			response.setStatus(IMxRuntimeResponse.OK);
			response.setContentType("application/octet-stream");
			response.addHeader("Content-Disposition", "attachment; filename=\"" + document.getValue(sudo, "Name") + "\"");
			OutputStream out = response.getOutputStream();
			contents.transferTo(out);
			out.flush();
		}
		if (Boolean.TRUE.equals(document.getValue(sudo, "DeleteAfterDownload"))) {
			core().delete(sudo, document);
			webUI.getDownloads().remove(document.getId().toLong());
		}
	}

	private void upload(IMxRuntimeRequest request, IContext context, IDravivoObject document) throws Exception {
		document.setValue(context, "Name", request.getFileItemName());
		try (InputStream contents = request.getFileItemStream()) {
			if (core().isSubClassOf("System.Image", document.getType())) {
				core().fileDocuments().storeImage(context, document, contents, size(request, "width"), size(request, "height"));
			} else {
				core().fileDocuments().storeFileDocument(context, document, contents);
			}
		}
	}

	private static Integer size(IMxRuntimeRequest request, String name) {
		String value = request.getParameter(name);
		return value == null ? 0 : Integer.valueOf(value);
	}

	private InternalCore core() {
		return webUI.getRuntime().getMainComponent().core();
	}
}
