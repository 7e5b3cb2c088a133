/*
 * Metering sink that posts nothing: one shared instance answers each call with an empty or null
 * result.
 */
package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.DbStatisticInterface;
import com.sap.ecm.server.internal.EcmMetering;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * This class does nothing.
 */
public class EcmMeteringImpl implements EcmMetering {

	private static EcmMetering instance = new EcmMeteringImpl();
	
	public static EcmMetering getInstance() {
		return instance;
	}
	
	@Override
	public List<String> postStatisticsData(Date day, List<? extends DbStatisticInterface> records, boolean sentAlsoInvalidRecords) {
		// A fresh empty list on each call, so a caller that adds to it does not affect later
		// results.
		return new ArrayList<String>();
	}

	/**
	 * Always null; the JSON text is neither parsed nor sent.
	 */
	public String postMeteringData(String statisticsJSON) {
		return null;
	}

	/**
	 * Always null, whatever statistic and timestamp are given.
	 */
	public JSONObject toJson(DbStatisticInterface statistic, Date timestamp) {
		return null;
	}

}
