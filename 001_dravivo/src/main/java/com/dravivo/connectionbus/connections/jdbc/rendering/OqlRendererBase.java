package com.dravivo.connectionbus.connections.jdbc.rendering;

/**
 * Root of the OQL renderers; the generic rendering lives in OqlRenderer.
 */
public abstract class OqlRendererBase {
}
