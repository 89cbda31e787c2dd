package com.dravivo.webui.feedback;

/**
 * An instruction to the client that comes with the result of a request.
 */
public abstract class Feedback {
}
