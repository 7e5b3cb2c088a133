/*
 * Value record describing one stored object: its id, CMIS change token, persistence state, content
 * stream id, persistence change token and timestamp. DataBaseConnector reads the timestamp and
 * object id to order and extend time-ranged listings. The copy constructor duplicates all six
 * fields; equality and hash code use five of them and leave out storedContentStreamId, while
 * toString prints all six.
 */
package com.sap.ecm.gateway.hana;

public class PersistenceInfo 
{
	private String objectId;
	private String cmisChangeToken;
	private PersistenceState state;
	/**
	 * The explicit null initializer is overwritten by both constructors.
	 */
	private String storedContentStreamId = null;
	private String persistenceChangeToken;
	private long timestamp;
	
	public PersistenceInfo(String objectId, String cmisChangeToken, 
			String storedContentStreamId, PersistenceState state, 
			String persistenceChangeToken, long timestamp) 
	{
		this.objectId = objectId;
		this.cmisChangeToken = cmisChangeToken;
		this.storedContentStreamId = storedContentStreamId;
		this.state = state;
		this.persistenceChangeToken = persistenceChangeToken;
		this.timestamp = timestamp;
	}

	/**
	 * The parameter named state is a whole PersistenceInfo, not its state field.
	 */
	public PersistenceInfo(PersistenceInfo state) 
	{
		this.objectId = state.getObjectId();
		this.cmisChangeToken = state.getCmisChangeToken();
		this.state = state.getState();
		this.storedContentStreamId = state.getStoredContentStreamId();
		this.persistenceChangeToken = state.getPersistenceChangeToken();
		this.timestamp = state.getTimestamp();
	}

	public String getObjectId() 
	{
		return objectId;
	}
	public PersistenceState getState()
	{
		return state;
	}
	public String getPersistenceChangeToken()
	{
		return persistenceChangeToken;
	}
	public long getTimestamp()
	{
		return timestamp;
	}
	public String getCmisChangeToken() 
	{
		return cmisChangeToken;
	}

	/**
	 * Combines the five fields compared in equals with the usual 31 multiplier, null counting as
	 * 0; the long timestamp is folded into an int by XORing its high and low 32 bits, e.g. 2^32 +
	 * 5 gives 1 XOR 5 = 4.
	 */
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((cmisChangeToken == null) ? 0 : cmisChangeToken.hashCode());
		result = prime * result
				+ ((objectId == null) ? 0 : objectId.hashCode());
		result = prime
				* result
				+ ((persistenceChangeToken == null) ? 0 : persistenceChangeToken
						.hashCode());
		result = prime * result + ((state == null) ? 0 : state.hashCode());
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a PersistenceInfo.
		if (getClass() != obj.getClass())
			return false;
		PersistenceInfo other = (PersistenceInfo) obj;
		if (cmisChangeToken == null) 
		{
			if (other.cmisChangeToken != null)
				return false;
		} else if (!cmisChangeToken.equals(other.cmisChangeToken))
			return false;
		if (objectId == null) 
		{
			if (other.objectId != null)
				return false;
		} else if (!objectId.equals(other.objectId))
			return false;
		if (persistenceChangeToken == null) 
		{
			if (other.persistenceChangeToken != null)
				return false;
		} else if (!persistenceChangeToken.equals(other.persistenceChangeToken))
			return false;
		// state is compared by reference, not with equals.
		if (state != other.state)
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}
	
	public String getStoredContentStreamId() 
	{
		return storedContentStreamId;
	}

	@Override
	public String toString() 
	{
		return new StringBuilder("PersistenceInfo [objectId=")
				.append(objectId)
				.append(", cmisChangeToken=")
				.append(cmisChangeToken)
				.append(", state=")
				.append(state)
				.append(", storedContentStreamId=")
				.append(storedContentStreamId)
				.append(", persistenceChangeToken=")
				.append(persistenceChangeToken)
				.append(", timestamp=")
				.append(timestamp)
				.append("]")
				.toString();
	}
}
