package com.dravivo.datastorage.accessrules.impl

/**
 * The access-rule step of the new query engine; the bus keeps one for the retrieve classes.
 */
class AccessRulesHandler
