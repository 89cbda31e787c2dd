/*
 * Holds one document template of a module: page geometry, margins, the ordered top-level widgets,
 * an optional header and footer, and a template-wide style. The template's container is treated as
 * its module, which getModule and getQualifiedName rely on.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.model.projects.ModelModule;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A document template of a module: page size, margins and PPI (sizes in inches), the top-level widgets, header and footer.
 */
public class ModelDocumentTemplate extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	/**
	 * Defaults to 72 pixels per inch, so the default 8.5 inch page width comes to 612 pixels.
	 */
	@ModelProperty(name = "Ppi")
	private int ppi = 72;
	/**
	 * Width and height are held as text, not numbers; together the defaults give an 8.5 by 11 inch
	 * page.
	 */
	@ModelProperty(name = "PageWidth")
	private String pageWidth = "8.5";
	@ModelProperty(name = "PageHeight")
	private String pageHeight = "11";
	/**
	 * All four margins default to zero inches.
	 */
	@ModelProperty(name = "MarginTopInInch")
	private double marginTopInInch;
	@ModelProperty(name = "MarginBottomInInch")
	private double marginBottomInInch;
	@ModelProperty(name = "MarginLeftInInch")
	private double marginLeftInInch;
	@ModelProperty(name = "MarginRightInInch")
	private double marginRightInInch;
	/**
	 * The getter returns this live list, so changes to it change the template.
	 */
	@ModelProperty(name = "Toplevels")
	private List<ModelWidget> toplevels = new ArrayList<>();
	/**
	 * Defaults to false.
	 */
	@ModelProperty(name = "ShowHeaderAndFooterOnFirstPage")
	private boolean showHeaderAndFooterOnFirstPage;
	/**
	 * Header and footer start null, so a template may have neither.
	 */
	@ModelProperty(name = "Header")
	private ModelHeaderFooter header;
	@ModelProperty(name = "Footer")
	private ModelHeaderFooter footer;
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);

	public ModelDocumentTemplate(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public int getPpi()
	{
		return ppi;
	}

	public String getPageWidth()
	{
		return pageWidth;
	}

	public String getPageHeight()
	{
		return pageHeight;
	}

	public double getMarginTopInInch()
	{
		return marginTopInInch;
	}

	public double getMarginBottomInInch()
	{
		return marginBottomInInch;
	}

	public double getMarginLeftInInch()
	{
		return marginLeftInInch;
	}

	public double getMarginRightInInch()
	{
		return marginRightInInch;
	}

	public List<ModelWidget> getToplevels()
	{
		return toplevels;
	}

	public boolean getShowHeaderAndFooterOnFirstPage()
	{
		return showHeaderAndFooterOnFirstPage;
	}

	public ModelHeaderFooter getHeader()
	{
		return header;
	}

	public ModelHeaderFooter getFooter()
	{
		return footer;
	}

	public ModelStyle getStyle()
	{
		return style;
	}

	/**
	 * Joins the module name and the template name with a dot; for example, module Sales and name
	 * Invoice give Sales.Invoice.
	 */
	public String getQualifiedName()
	{
		return getModule().getName() + "." + name;
	}

	/**
	 * The cast throws ClassCastException when the container is anything other than a ModelModule.
	 */
	public ModelModule getModule()
	{
		return (ModelModule) getContainer();
	}
}
