package com.dravivo.connectionbus.modelsynchronization.analysis;

/**
 * A tableType can be either DATABASE or MODEL.
 */
public enum TableType {
	DATABASE, MODEL;
}
