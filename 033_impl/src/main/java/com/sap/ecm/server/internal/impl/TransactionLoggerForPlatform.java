/*
 * Declares an abstract platform transaction logger whose one added method takes a context, start
 * time, log entries and two throwables but ignores them.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.AbstractEcmContext;
import com.sap.ecm.server.internal.AbstractTransactionLogger;

import java.util.List;

public abstract class TransactionLoggerForPlatform extends AbstractTransactionLogger {

    /**
     * The empty body writes nothing for any arguments, including null ones.
     */
    public void writeIfNoFilter(final AbstractEcmContext context,
                                final long startTime,
                                final List<String> transLogEntries,
                                final Throwable correctException,
                                final Throwable errorException) {
    }

}
