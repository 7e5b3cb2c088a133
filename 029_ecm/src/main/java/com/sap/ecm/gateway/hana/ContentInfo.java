/*
 * Immutable pair of an object id and its CMIS change token, as returned by DataBase.query.
 */
package com.sap.ecm.gateway.hana;

public class ContentInfo 
{
	private String objectId;
	private String cmisChangeToken;
	
	public ContentInfo(String objectId, String cmisChangeToken) 
	{
		this.objectId = objectId;
		this.cmisChangeToken = cmisChangeToken;
	}
	
	public String getObjectId() 
	{
		return objectId;
	}
	public String getCmisChangeToken() 
	{
		return cmisChangeToken;
	}
}
