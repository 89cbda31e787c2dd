package com.dravivo.documentexporter.model;

import com.dravivo.documentexporter.model.documenttemplates.*;
import com.dravivo.documentexporter.model.microflows.ModelGenerateDocumentAction;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The document exporter's model classes by their type name in the model file: the class name
 * without "Model", such as "DocumentTemplate" or "DataGrid".
 */
public class ModelClassMap
{
	private static final List<Class<?>> CLASSES = List.of(ModelDocumentTemplate.class, ModelDataView.class,
		ModelDataGrid.class, ModelTemplateGrid.class, ModelTable.class, ModelStaticLabel.class, ModelDynamicLabel.class,
		ModelTitle.class, ModelPageBreak.class, ModelLineBreak.class, ModelStaticImageViewer.class,
		ModelDynamicImageViewer.class, ModelGenerateDocumentAction.class);

	public static Map<String, Class<?>> classes()
	{
		return CLASSES.stream()
			.collect(Collectors.toMap(c -> c.getSimpleName().substring("Model".length()), Function.identity()));
	}
}
