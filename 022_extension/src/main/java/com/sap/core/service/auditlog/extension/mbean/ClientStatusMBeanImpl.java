/*
 * Accumulates send outcomes between reads and turns them into a status string. success and failure
 * record outcomes; getStatus builds the string and then clears what was recorded, so each read
 * covers only sends since the previous read. All public methods synchronize on the instance, so
 * recording and the read-and-reset never interleave.
 */
package com.sap.core.service.auditlog.extension.mbean;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientStatusMBeanImpl implements ClientStatusMBean {

    private static final Logger LOG = LoggerFactory.getLogger(ClientStatusMBeanImpl.class);

    private enum Status {
        OK, ERROR, UNKNOWN
    }

    private boolean success = false;

    // no failure by default
    private List<String> failures = new ArrayList<String>();

    /**
     * Returned by getStatus before any outcome was ever recorded.
     */
    private String statusMessage = "OK";

    @Override
    public synchronized void success() {
        success = true;
    }

    @Override
    public synchronized void failure(String reason) {
        // A repeated reason is kept once, in first-seen order; the list grows only with distinct
        // reasons until the next read.
        if(!failures.contains(reason)) {
           failures.add(reason);
        }
    }

    @Override
    public synchronized String getStatus() {
        // Reading also resets; with nothing recorded the status is UNKNOWN and the previous
        // message is returned again, e.g. failure("x") twice gives "ERROR - x;" and an immediate
        // second read returns the same.
        setStatusMessage();
        reset();
        return statusMessage;
    }
    
    private void setStatusMessage() {
        Status status = calculateStatus();
        switch (status) {
        case OK:
            statusMessage = getOKStatusMessage();
            break;
        case ERROR:
            statusMessage = getErrorStatusMessage();
            break;
        default:
            LOG.debug("Status message will not be updated. Status: " + status);
            break;
        }
    }

    private Status calculateStatus() {
        // Any failure outweighs success within the same read period.
        if (hasFailures()) {
            return Status.ERROR;
        } else if (hasSuccess()) {
            return Status.OK;
        } else {
            return Status.UNKNOWN;
        }
    }

    private boolean hasFailures() {
        return !failures.isEmpty();
    }

    private boolean hasSuccess() {
        return success;
    }

    private String getOKStatusMessage() {
        return "OK";
    }

    private String getErrorStatusMessage() {
        StringBuilder statusMessage = new StringBuilder("ERROR -");
        for (String message : failures) {
            statusMessage.append(" ");
            statusMessage.append(message);
            statusMessage.append(";");
        }

        return statusMessage.toString();
    }

    private void reset() {
        success = false;
        failures.clear();
    }
}
