package com.dravivo.webui.feedback;

/**
 * Asks the client to show the login page.
 */
public class LoginFeedback extends Feedback {
}
