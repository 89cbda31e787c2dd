package com.dravivo.documentexporter.model.microflows;

import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Exports the document template (its qualified name) as the document type into the file document
 * that the variable FileDocument names. Arguments maps the names of the template's data views and
 * grids to the variables holding their objects (an object or a list). A margin left out is the
 * template's.
 */
public class ModelGenerateDocumentAction extends ModelElementImpl
{
	@ModelProperty(name = "DocumentTemplate")
	private String documentTemplate;
	@ModelProperty(name = "DocumentType")
	private DocumentGenerator.DocType documentType = DocumentGenerator.DocType.PDF;
	@ModelProperty(name = "FileDocument")
	private String fileDocument;
	@ModelProperty(name = "Arguments")
	private Map<String, String> arguments = new LinkedHashMap<>();
	@ModelProperty(name = "MarginTopInInch")
	private Double marginTopInInch;
	@ModelProperty(name = "MarginBottomInInch")
	private Double marginBottomInInch;
	@ModelProperty(name = "MarginLeftInInch")
	private Double marginLeftInInch;
	@ModelProperty(name = "MarginRightInInch")
	private Double marginRightInInch;

	public ModelGenerateDocumentAction(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getDocumentTemplate()
	{
		return documentTemplate;
	}

	public DocumentGenerator.DocType getDocumentType()
	{
		return documentType;
	}

	public String getFileDocument()
	{
		return fileDocument;
	}

	public Map<String, String> getArguments()
	{
		return arguments;
	}

	public Double getMarginTopInInch()
	{
		return marginTopInInch;
	}

	public Double getMarginBottomInInch()
	{
		return marginBottomInInch;
	}

	public Double getMarginLeftInInch()
	{
		return marginLeftInInch;
	}

	public Double getMarginRightInInch()
	{
		return marginRightInInch;
	}
}
