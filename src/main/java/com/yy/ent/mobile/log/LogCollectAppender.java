/*
 * Logback appender that passes each event to LogManager.process and calls doAppend on it only when
 * process returns false. Its setters normalise the service name before LogManager.init and store
 * the business id in LogContext.
 */
package com.yy.ent.mobile.log;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;

public final class LogCollectAppender extends AppenderBase<LoggingEvent> {

    @Override
    protected void append(LoggingEvent eventObject) {
        if (!LogManager.process(eventObject)) {
            super.doAppend(eventObject);
        }
    }

    /**
     * For example, " java.yymusic.Foo " becomes "Foo", and a null or blank value becomes
     * "unknown".
     */
    public void setSrvname(String srvname) {
        String name = "java.yymusic.unknown";
        if (srvname != null && srvname.trim().length() != 0) {
            name = srvname.trim();
        }
        if (name.toLowerCase().startsWith("java.yymusic.")) {
            name = name.substring("java.yymusic.".length());
        }
        LogManager.init(name);
    }

    public void setBizId(String bizId) {
        LogContext.bizId = bizId;
    }
}
