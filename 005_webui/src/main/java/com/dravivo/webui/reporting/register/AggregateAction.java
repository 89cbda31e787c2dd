/*
 * Describes one aggregate offered on a report: a caption key, the aggregate function, and optional
 * per-column applicability flags.
 */
package com.dravivo.webui.reporting.register;

import java.util.List;
import java.util.UUID;

public class AggregateAction
{
	/**
	 * Types of aggregate functions that may be supported by a runtime
	 * implementation.
	 */
	public enum AggregateFunctionType
	{
		SUM, AVERAGE, COUNT, MAX, MIN
	};

	private UUID i18nCaptionKey;
	private AggregateFunctionType aggregateFunctionType;
	/**
	 * Null until setApplicablePerColumn is called; the setter stores the given list itself and the
	 * getter returns that same instance.
	 */
	private List<Boolean> applicablePerColumn;

	public AggregateAction(UUID i18nCaptionKey, AggregateFunctionType aggregateFunctionType)
	{
		this.i18nCaptionKey = i18nCaptionKey;
		this.aggregateFunctionType = aggregateFunctionType;
	}

	public final UUID getI18NCaptionKey()
	{
		return i18nCaptionKey;
	}

	public final AggregateFunctionType getAggregateFunctionType()
	{
		return aggregateFunctionType;
	}

	public final List<Boolean> getApplicablePerColumn()
	{
		return applicablePerColumn;
	}

	public final void setApplicablePerColumn(List<Boolean> applicablePerColumn)
	{
		this.applicablePerColumn = applicablePerColumn;
	}

}
