/*
 * Abstract base for the FO widget renderers. The constructor copies shared state from the document
 * template representator: the user context, the XML document, the shared decimal formatter and the
 * localized yes/no captions. Subclasses implement generateFO and build their elements from
 * xmlDocument. The helpers turn attribute values into display text (numbers, booleans, dates, enum
 * captions), turn images into base64 data URIs for fo:external-graphic, and set common block
 * attributes.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.member.DravivoBoolean;
import com.dravivo.core.objectmanagement.member.DravivoDateTime;
import com.dravivo.core.objectmanagement.member.DravivoDecimal;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.core.objectmanagement.member.DravivoInteger;
import com.dravivo.core.objectmanagement.member.DravivoLong;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelTableCell;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.images.ModelImage;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.util.timezone.TimeZoneUtil;
import com.dravivo.webui.export.DateFormatHelper;
import com.dravivo.webui.model.forms.ModelDateFormat;
import com.dravivo.webui.model.forms.ModelFormattingInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.util.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WidgetRepresentator extends FOComponent {
	

	/**
	 * Taken from the FO document; nodes created from it can be appended to each other, while
	 * mixing nodes from another DOM document would fail in appendChild.
	 */
	protected Document xmlDocument = null;
	/**
	 * Comes from the representator and is reconfigured on every getFormattedNumber call, so its
	 * settings are those of the last call.
	 */
	protected DecimalFormat decimalFormatter;
	protected IContext context = null; //user context



	/**
	 * Resolved once per instance from the "mxui.common.true" and "mxui.common.false" system text
	 * keys in the document language.
	 */
	private final String booleanYes;
	private final String booleanNo;

	protected final ICore core;

	private final LocalComponent component;

	/**
	 * The representator is read only after super(fob), which receives the FO document.
	 */
	public WidgetRepresentator(LocalComponent component, FOBasedDocument fob) {
		super(fob);
		this.component = component;
		this.context = getDocumentTemplateRepresentator().context;
		this.xmlDocument = fob.getXmlDocument();
		this.decimalFormatter = getDocumentTemplateRepresentator().decimalFormatter;

		this.core = component.core();
		this.booleanYes = core.getInternationalizedString(getDocumentTemplateRepresentator().getLanguageCode(), getDocumentTemplateRepresentator().getSystemTextKeyMapping().get("mxui.common.true"), new Object[0]);
		this.booleanNo = core.getInternationalizedString(getDocumentTemplateRepresentator().getLanguageCode(), getDocumentTemplateRepresentator().getSystemTextKeyMapping().get("mxui.common.false"), new Object[0]);
	}

	abstract Element generateFO() throws CoreException;
	
	/**
	 * Adds the weights of the columns a cell covers, starting at its index in cells; weights [20,
	 * 30, 50] and a cell at index 1 with colSpan 2 give 30 + 50 = 80. The cell must be in the
	 * list, because an index of -1 fails in the lookup.
	 */
	protected Double calculateWeight(List<Integer> columnWeights, List<ModelTableCell> cells, ModelTableCell cell) {
		Integer i = cells.indexOf(cell);
		Double rs = 0d;
		rs = Double.valueOf(columnWeights.get(i));
		for (Integer y = 1; y < cell.getColSpan(); y++) {
			rs = rs + Double.valueOf(columnWeights.get(y + i));
		}
		return rs;
	}

	/**
	 * Fraction digits are fixed to exactly the given precision, with groups of three; 1234.5 at
	 * precision 2 with grouping formats as 1,234.50 in the formatter's own symbols.
	 */
	protected String getFormattedNumber(Object number, boolean groupDigits, int decimalPrecision) {
		decimalFormatter.setGroupingSize(3);
		decimalFormatter.setMinimumFractionDigits(decimalPrecision);
		decimalFormatter.setMaximumFractionDigits(decimalPrecision);
		decimalFormatter.setGroupingUsed(groupDigits);
		return decimalFormatter.format(number);
	}
	
	/**
	 * A null member or a null value gives an empty string, and other values are formatted
	 * according to the member's type.
	 */
	protected String getFormattedTextContent(IDravivoObjectMember<?> attribute, ModelFormattingInfo formattingInfo) {
		String value = null;
		if (attribute == null) {
			value = "";
		} else if (attribute.getValue(context) == null) {
			value = "";
		} else {
			if (attribute instanceof DravivoDecimal) {
				value = getFormattedNumber(attribute.getValue(context), formattingInfo.getGroupDigits(), formattingInfo.getDecimalPrecision());
			} else if (attribute instanceof DravivoInteger || attribute instanceof DravivoLong) {
				// Integers and longs get zero fraction digits but still follow the grouping
				// setting.
				value = getFormattedNumber(attribute.getValue(context), formattingInfo.getGroupDigits(), 0);
			}
			else if (attribute instanceof DravivoBoolean) {
        value = (Boolean) attribute.getValue(context) ? booleanYes : booleanNo;
			} else if (attribute instanceof DravivoDateTime) {
				value = String.valueOf(getFormattedDate((Date) attribute.getValue(context), formattingInfo, ((DravivoDateTime) attribute).shouldLocalize()));
			} else if (attribute instanceof DravivoEnum) {
				DravivoEnum ma = (DravivoEnum) attribute;
				String i18Nkey = "";
				String key = (String) attribute.getValue(context);
				// An enum key unknown to the enumeration leaves the caption key empty for the
				// lookup.
				IMetaEnumValue enumValue = ma.getEnumeration().getEnumValues().get(key);
				if(enumValue != null){ 
					i18Nkey = enumValue.getI18NCaptionKey();
				}
				value = core.getInternationalizedString(getDocumentTemplateRepresentator().getLanguageCode(), i18Nkey, new Object [0]);
			} else {
				value = String.valueOf(attribute.getValue(context));
			}
		}
		return value;
	}


	/**
	 * A custom pattern from the model project store takes precedence. Otherwise the locale's SHORT
	 * style is used, with a two-digit year widened: "M/d/yy" becomes "M/d/yyyy".
	 */
	private String getFormattedDate(Date date, ModelFormattingInfo formattingInfo, boolean localize) {
		DateFormat df = null;
		Locale loc = getDocumentTemplateRepresentator().locale;
		String customFormat = component.runtime().getModelProjectStore().getCustomDateFormatPattern(getDocumentTemplateRepresentator().getLanguageCode(), DateFormatHelper.toMxDateFormat(formattingInfo.getDateFormat()), formattingInfo.getCustomDateFormat());
		if (!customFormat.isEmpty()) {
			try {
				df = new SimpleDateFormat(customFormat, loc);
			}
			catch (Exception e) {
				// SimpleDateFormat rejects a malformed pattern with IllegalArgumentException,
				// which is rethrown here with the pattern in the message.
				throw new DravivoRuntimeException("Invalid custom dateformat: '" + customFormat + "'", e);
			}
		}
		else {
			df = getDateFormat(formattingInfo.getDateFormat(), loc);
			if (df instanceof SimpleDateFormat) {
				SimpleDateFormat sdf = (SimpleDateFormat) df;
				String pattern = sdf.toPattern();
			    if(!pattern.contains("yyyy")) {
			    	pattern = pattern.replace("yy", "yyyy");
			    }
				sdf = new SimpleDateFormat(pattern, loc);
				df = sdf;
			}
		}
		// The negated localize flag is passed, so members that should not be localized pass true.
		TimeZoneUtil.setTimeZone(df, !localize, context);
		return df.format(date);
	}
	
	/**
	 * Each supported format maps to the JDK SHORT style for the locale; any other value throws.
	 */
	private DateFormat getDateFormat(ModelDateFormat dateFormat, Locale loc) {
		switch (dateFormat) {
			case DATE:
				return DateFormat.getDateInstance(DateFormat.SHORT, loc);
			case TIME:
				return DateFormat.getTimeInstance(DateFormat.SHORT, loc);
			case DATETIME:
				return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, loc);
		}
		throw new DravivoRuntimeException("Unknown date format '" + dateFormat + "'");
	}
	
	/**
	 * Returns null when the enum value is null, when it is unknown to the entity's meta
	 * enumeration, or when its image name has no model image.
	 */
	protected Element getEnumImage(IDravivoObjectMember<?> attribute, String entity) {
		DravivoEnum ma = (DravivoEnum) attribute;
		if (ma.getValue(context) == null) {
			return null;
		}

		IMetaEnumValue v = getDocumentTemplateRepresentator().getMetaObject(entity).getMetaPrimitive(attribute.getName()).getEnumeration().getEnumValues().get(ma.getValue(context));
		if (v == null) {
			return null;
		}

		Element imageElement = null;
		ModelImage imageModel = getDocumentTemplateRepresentator().getImages().get(v.getImage());
		if (imageModel != null) {
			imageElement = xmlDocument.createElement("fo:external-graphic");
			imageElement.setAttribute("src", getImageSource(new ByteArrayInputStream(imageModel.getImageData()), imageModel.getFormat()));
		}
		return imageElement;
	}


	/**
	 * Returns a data URI such as "data:image/png;base64,…". A null stream logs a warning and
	 * yields an empty source.
	 */
	protected static String getImageSource(InputStream inputstream, String format) {
		ILogNode logger = (DocumentGenerator.getInstance()).getLogManager().getLogNode("DocumentExporter");
		if (inputstream == null) {
			logger.warn("Image stream is null, the most likely cause is that a dynamic image is not available and there is no default image set. Output document won't contain image.");
			return "";
		}
		// Markable streams are rewound to their mark before copying, so a stream read earlier is
		// copied from that point.
		if (inputstream.markSupported()) {
			try {
				inputstream.reset();
			} catch (IOException e1) {
				logger.warn(e1.getMessage());
			}
		}

		String data = "";
		try {
			ByteArrayOutputStream copyOfByteOutputStream = new ByteArrayOutputStream();
			IOUtils.copy(inputstream, copyOfByteOutputStream);

			data = Base64.getEncoder().encodeToString(copyOfByteOutputStream.toByteArray());
		} catch (IOException e) {
			throw new DravivoRuntimeException(e);
		}
		return "data:image/" + format + ";base64," + data;
	}
	
	/**
	 * A height of 0 means that only the width is set; otherwise only the height is set and the
	 * width is ignored, so (0, 120) gives content-width 120px.
	 */
	protected void setImageSize(Element el, int imageHeight, int imageWidth){
        if (imageHeight == 0) {
            el.setAttribute("content-width", imageWidth + "px");
        } else {
            el.setAttribute("content-height", imageHeight + "px");
        }
	}
	
    /**
     * Keeps whitespace uncollapsed while still letting long lines wrap.
     */
    protected void setBlockProperties(Element b){
    	b.setAttribute("white-space-collapse", "false");
		b.setAttribute("wrap-option", "wrap");
    }
    
    protected void setLineFeedTreatment(Element b){
    	b.setAttribute("linefeed-treatment", "preserve");
    }
}
