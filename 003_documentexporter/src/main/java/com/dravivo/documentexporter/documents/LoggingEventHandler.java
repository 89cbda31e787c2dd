/*
 * Forwards each FOP event to a log node at a level picked from its severity, with the text built
 * by FOP's formatter and any Throwable stored under the event parameter "e". Font events whose
 * text this instance has already logged are skipped.
 */
package com.dravivo.documentexporter.documents;

import com.google.common.collect.ImmutableMap;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;

/**
 * Sends FOP events to a Dravivo log node. Each event is logged at its mapped level, and repeated
 * font messages are dropped.
 */
class LoggingEventHandler implements EventListener {

	private static final Map<EventSeverity, LogLevel> LOG_LEVEL_MAP = ImmutableMap.of(EventSeverity.INFO, LogLevel.TRACE, EventSeverity.WARN, LogLevel.DEBUG, EventSeverity.ERROR, LogLevel.ERROR, EventSeverity.FATAL, LogLevel.ERROR);

	private final ILogNode logNode;

	private final Set<String> loggedFontMessages = new HashSet<>();
	
	LoggingEventHandler(ILogNode logNode) {
		this.logNode = logNode;
	}

	@Override
	public void processEvent(Event event) {
		String eventMessage = EventFormatter.format(event);
		// Set.add returns false for a text already present, so only the first copy of each font
		// message is logged; the set only grows while the handler lives.
		if (event.getEventGroupID().equals("org.apache.fop.fonts.FontEventProducer") && !loggedFontMessages.add(eventMessage)) {
			return;
		}
		LogLevel logLevel = LOG_LEVEL_MAP.getOrDefault(event.getSeverity(), LogLevel.INFO);
		logNode.log(logLevel, eventMessage, (Throwable) event.getParam("e"));
	}
}
