/*
 * Holds one rule that ties a certificate subject regex, and optionally an issuer, to an account
 * name, account id, region key and a list of property names. The compiled pattern is built only by
 * calcPattern, so an instance filled through the no-arg constructor has no pattern until
 * calcPattern runs. toString writes every field and the property names for debug logging.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Mapping between SSL client certificates and target systems (customers)
 * 
 *
 */
public class CertificateAccountMapping
{

	private String accountName;
	private String accountId;
	private String region;
	private String certRegex;
	private String issuer;
	private List<String> certProperties;

	/**
	 * Transient, so it is skipped when the fields are written out and must be rebuilt from
	 * certRegex.
	 */
	private transient Pattern certPattern;

	public CertificateAccountMapping(String name, String id, String region, String obSubjectRegex)
	{
		this(name, id, region, obSubjectRegex, null);
	}

	public CertificateAccountMapping(String name, String id, String region, String obSubjectRegex, String issuer)
	{
		super();
		this.accountName = name;
		this.accountId = id;
		// Uppercased so it can be compared exactly with an uppercase region key. A null region
		// throws NullPointerException here.
		this.region = region.toUpperCase();
		this.certRegex = obSubjectRegex;
		this.issuer = issuer;
		certProperties = new ArrayList<String>();
		calcPattern();
	}

	/**
	 * When certRegex is null, the current certPattern is kept unchanged. An invalid regex throws
	 * PatternSyntaxException.
	 */
	public void calcPattern()
	{
		// init pattern
		if (certRegex != null)
		{
			certPattern = Pattern.compile(certRegex);
		}
	}

	@SuppressWarnings(
	{ "unused", "PMD.UnnecessaryConstructor" })
	// need noargs ctr for Gson
	private CertificateAccountMapping()
	{
		// add no arg ctr for Gson
	}

	public String getAccountName()
	{
		return accountName;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public String getRegion()
	{
		return region;
	}

	public String getCertRegex()
	{
		return certRegex;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public void addCertProperty(String prop)
	{
		this.certProperties.add(prop);
	}

	public List<String> getCertProperties()
	{
		// Null only when the instance was built without the public constructors and the field was
		// never filled.
		if (certProperties == null)
		{
			return null;
		}
		return Collections.unmodifiableList(certProperties);
	}

	public Pattern getCertPattern()
	{
		return certPattern;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("AccountMapping(");
		sb.append("Account-name: ").append(accountName).append(", ");
		sb.append("Account-id: ").append(accountId).append(", ");
		sb.append("Cert-regex: ").append(certRegex).append(", ");
		sb.append("Issuer: ").append(issuer).append(", ");
		sb.append("Region: ").append(region).append(", ");
		sb.append("Attributes: [");
		// Each name is followed by one space, so two properties print as "[S4-Tenant S4-Domain
		// ])".
		for (String attr : certProperties)
		{
			sb.append(attr).append(' ');
		}
		sb.append("])");
		return sb.toString();
	}
}
