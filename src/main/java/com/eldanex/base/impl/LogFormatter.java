/*
 * Formats each log record as just its message text plus the platform line separator.
 */
package com.eldanex.base.impl;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

final class LogFormatter
        extends Formatter {

    @Override
    public final String format(LogRecord record) {
        return record.getMessage() + System.lineSeparator();
    }
}
