package com.dravivo.basis.objectmanagement;

/**
 * Provisional (objects helper's type): the scheme that SchemeFactory builds.
 */
public class Scheme {
}
