package com.dravivo.documentexporter.model.documenttemplates;

/**
 * The direction of a sort item; its string is the direction of an XPath sort ("asc" or "desc").
 */
public enum ModelSortOrder
{
	ASCENDING("asc"), DESCENDING("desc");

	private final String direction;

	ModelSortOrder(String direction)
	{
		this.direction = direction;
	}

	@Override
	public String toString()
	{
		return direction;
	}
}
