package com.sap.ecm.server.internal.impl;

import com.sap.ecm.server.internal.DbStatisticInterface;
import com.sap.ecm.server.internal.EcmMetering;

import java.util.Date;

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
	public String postMeteringData(String statisticsJSON) {
		return null;
	}

	@Override
	public JSONObject toJson(DbStatisticInterface statistic, Date timestamp) {
		return null;
	}

}
