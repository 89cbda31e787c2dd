package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers

/**
 * Renders the DDL of one DBMS (provisional: the model synchronization issue writes its members).
 */
abstract class DdlRenderer
