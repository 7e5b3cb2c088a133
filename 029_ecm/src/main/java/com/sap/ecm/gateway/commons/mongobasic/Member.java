/*
 * Turns a list of replica-set member documents into Member objects that hold state, optime in
 * seconds and name. A field that is missing or of an unexpected type keeps its default of -1 or
 * null, so callers must treat -1 as unknown. getOptTimeInSeconds accepts the optime either as a
 * BSONTimestamp or as a subdocument whose ts is one.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bson.types.BSONTimestamp;

public class Member {

	private static Logger logger = Logger.getLogger(Member.class);

	private static final int INVALID_OPTIME = -1;

	private int state = -1;
	private int optimeSeconds = -1;
	private String name = null;

	/**
	 * Null input gives null and an empty list gives an empty list; every element must be a
	 * DBObject or the cast fails.
	 */
	public static List<Member> convert(BasicDBList member) {
		if (member == null) {
			return null;
		}
		if (member.size() == 0) {
			return new ArrayList<Member>();
		}
		ArrayList<Member> result = new ArrayList<Member>();
		for (int i = 0; i < member.size(); i++) {
			DBObject nextMember = (DBObject) member.get(i);
			Member nextMemberObject = new Member(nextMember);
			result.add(nextMemberObject);
		}
		return result;
	}

	public Member(String name, int state, int optimeSeconds) {
		this.name = name;
		this.state = state;
		this.optimeSeconds = optimeSeconds;
	}

	private Member(DBObject nextMember) {
		
		Object tmpState = nextMember.get("state");
		if (tmpState != null && tmpState instanceof Integer) {
			state = ((Integer) tmpState).intValue();
		}
		
		Integer tmpTime = getOptTimeInSeconds(nextMember);
		if(tmpTime != null) {
			optimeSeconds = tmpTime.intValue();
		}
		
		Object tmpName = nextMember.get("name");
		if (tmpName != null && tmpName instanceof String) {
			name = (String) tmpName;
		}
		
	}

	public static Integer getOptTimeInSeconds(DBObject member) {
		Integer opttime = null;
		Object tmpTime = member.get("optime");
		if (tmpTime != null && tmpTime instanceof BSONTimestamp) {
			opttime = ((BSONTimestamp) tmpTime).getTime();
		}
		else {
			if (tmpTime != null && tmpTime instanceof BasicDBObject) {
				tmpTime = ((BasicDBObject) tmpTime).get("ts");
				if(tmpTime != null && tmpTime instanceof BSONTimestamp) {
					opttime = ((BSONTimestamp) tmpTime).getTime();
				}
			}
		}
		// When neither layout matches, this logs an error and returns null, and the private
		// constructor then keeps -1.
		if(opttime == null) {
			Tracer.logError(logger, "mongo member: no optime found", null, null, null);
		}
		
		return  opttime;
	}
	
	public int getState() {
		return state;
	}

	public int getOptimeSeconds() {
		return optimeSeconds;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Multiplying by a long literal avoids int overflow for current epoch seconds; an unknown
		// optime of -1 shows as one second before the epoch.
		Date optDate = new Date(optimeSeconds * 1000l);
		return "Member [state=" + state + ", optimeSeconds=" + optimeSeconds + ", optimeDate=" + optDate + ", name=" + name + "]";
	}
}
