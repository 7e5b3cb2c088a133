package com.sap.ecm.server.internal;

import java.util.Date;
import java.util.List;

/**
 * interface for metering
 *
 */
public interface EcmMetering {

  /**
   * post statistics data
   * @param day
   * @param records
   * @param sentAlsoInvalidRecords
   * @return list of strings
   */
   List<String> postStatisticsData(Date day, List<? extends DbStatisticInterface> records, boolean sentAlsoInvalidRecords);
}
