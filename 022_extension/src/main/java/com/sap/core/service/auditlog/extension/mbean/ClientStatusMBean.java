/*
 * Management interface for reading and recording audit log client status.
 */
package com.sap.core.service.auditlog.extension.mbean;

import javax.management.MXBean;

@MXBean
public interface ClientStatusMBean {

    String getStatus();

    void success();
    
    void failure(String reason);

}
