package com.dravivo.webui.reporting;

/**
 * A value of a data set parameter given to a Java action data set: a range whose bounds apply
 * only where the user set them.
 */
public interface IDataSetParameter<T> {
	T getBegin();

	T getEnd();

	boolean mustApplyBegin();

	boolean mustApplyEnd();
}
