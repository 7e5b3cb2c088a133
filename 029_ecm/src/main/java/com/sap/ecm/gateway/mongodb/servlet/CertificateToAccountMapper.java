package com.sap.ecm.gateway.mongodb.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.mongo.ExternalConfigEntry;
import com.sap.ecm.server.internal.LandscapeConfigUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Mapper that finds out the landscape (region) and account of the current
 * landscape and then mapper certificate subject names to the corresponding
 * landscape account.<br>
 * The mapping is loaded from configuration in mongodb.
 * 
 *
 */
public class CertificateToAccountMapper
{

	private static final Logger LOG = Logger.getLogger(CertificateToAccountMapper.class);

	/** Singleton */
	private static CertificateToAccountMapper INSTANCE;
	/** check for changes in mapping every 3 minutes */
	private static final int REFRESH_PERIOD = 3 * 60 * 1000;

	/**
	 * Replaced as a whole by readMappings(), so callers must not keep a reference across a
	 * refresh.
	 */
	private List<CertificateAccountMapping> accountMappings;
	private Date timeLastRead;

	/** current region of the landscape where the servlet is running */
	private String currentRegion;
	private String currentLandscape;

	public static final String ACCOUNT_NAME_S4_FACTORY = "s-innovations";
	public static final String ACCOUNT_NAME_S4_DEV = "s-innovations-dev";
	private static final String ACCOUNT_NAME_S4HANA_VLAB = "s-innovations-vlab";
	private static final String ACCOUNT_ID_S4HANA_VLAB = "ab9451812";
	private static final String ACCOUNT_NAME_ECM_TEAM = "ecmteam";
	private static final String ACCOUNT_NAME_ECM_BYDESIGN = "bydesignarchive";
	private static final String ACCOUNT_ID_ECM_BYDESIGN = "bydesignarchive";

	public static final String CONFIG_NAMESPACE = "CertificateToAccountMapping";
	// no : character allowed in config names
	private static final String SEP = "-";
	public static final String CONFIG_NAME_PREFIX = "S4HanaAccount" + SEP;

	// available regions and landscapes
	public static final String REGION_EU_1 = "EU_1";
	public static final String REGION_US_1 = "US_1";
	public static final String REGION_AP_1 = "AP_1";
	public static final String LANDSCAPE_DEV = "DEV";
	public static final String LANDSCAPE_FACTORY = "PRODUCTION";

	// certificates in master landscape:
	public static final String DEV_CERTIFICATE = "EMAILADDRESS=dev-list@lists.example, CN=Document Service Dev Team, OU=CSI Dev Document Service, O=SAP SE, ST=Baden-Wuertemberg, C=DE";
	public static final String ALDEV_CERTIFICATE_EU1 = "CN=[a-zA-Z0-9][a-zA-Z0-9][a-zA-Z0-9], OU=SSL .+?, O=SAP-AG, C=DE";

	public static final String S_INNOVATIONS_ISSUER = "CN=Verizon Public SureServer CA G14-SHA2, OU=Cybertrust, O=Verizon Enterprise Solutions, L=Amsterdam, C=NL";
	public static final String DEV_ACCOUNT = ACCOUNT_NAME_S4_FACTORY;
	public static final String ALDEV_ACCOUNT = ACCOUNT_NAME_S4_FACTORY;
	public static final String S_INNOVATIONS_ACCOUNT_EU1 = "a3440e60e";
	public static final String S_INNOVATIONS_ACCOUNT_US1 = "b62af1289";
	public static final String S_INNOVATIONS_ACCOUNT_AP1 = "c9ba1bc35";

	/**
	 * Lazily creates the singleton; the first call reads the region and loads mappings from
	 * MongoDB.
	 */
	public static synchronized CertificateToAccountMapper getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new CertificateToAccountMapper();
		}
		return INSTANCE;
	}

	/** testing only */
	public static CertificateToAccountMapper getTestInstance(String currentRegion, String currentLandscape, List<CertificateAccountMapping> mappings)
	{
		return new CertificateToAccountMapper(currentRegion, currentLandscape, mappings);
	}

	/**
	 * Reads region and landscape before loading so that defaults are written only once region data
	 * is known.
	 */
	private CertificateToAccountMapper()
	{
		this.accountMappings = new ArrayList<CertificateAccountMapping>();
		readCurrentRegion();
		readMappings();
	}

	private void readCurrentRegion()
	{
		currentRegion = LandscapeConfigUtil.getRegion();
		// When no region is configured, EU_1 is used.
		if (currentRegion == null)
		{
			// default region
			currentRegion = REGION_EU_1;
		}
		currentLandscape = LandscapeConfigUtil.getLandscape();
		if (currentLandscape == null)
		{
			currentLandscape = LANDSCAPE_DEV;
		}
	}

	/**
	 * Skips MongoDB entirely. The list is used as given, so clear() also clears the caller's list.
	 */
	private CertificateToAccountMapper(String currentRegion, String currentLandscape, List<CertificateAccountMapping> mappings)
	{
		this.accountMappings = mappings;
		this.currentRegion = currentRegion;
		this.currentLandscape = currentLandscape;
		this.timeLastRead = new Date();
	}

	public List<CertificateAccountMapping> getMappings()
	{
		refreshMappingsIfNecessary();
		return Collections.unmodifiableList(accountMappings);
	}

	/**
	 * Works in milliseconds: after 180000 ms, that is 3 minutes, have passed since the last read,
	 * the next call reloads.
	 */
	private void refreshMappingsIfNecessary()
	{
		Date now = new Date();
		// ohh refresh required from MDB
		if (now.getTime() - timeLastRead.getTime() > REFRESH_PERIOD)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug("Acount mapper refresh period expired, reloading from MongoDB");
			}
			readMappings();
		}
	}

	/**
	 * Each entry is stored under a name built from region and account name, so two mappings with
	 * the same region and name share one config name.
	 */
	public void writeMappings()
	{
		Gson gson = getGsonInstance();
		for (CertificateAccountMapping map : accountMappings)
		{
			String json = gson.toJson(map);
			String name = getUniqueMappingName(map);
			MongoServiceCommandWrapper.insertExternalConfigEntries(CONFIG_NAMESPACE, name, json);
		}
	}

	/** make sure mongodb service is initialized */
	public static List<CertificateAccountMapping> readMappingsFromConfig()
	{
		Gson gson = getGsonInstance();
		List<ExternalConfigEntry> entries = MongoServiceCommandWrapper.getExternalConfigEntries(CONFIG_NAMESPACE, null, null);
		List<CertificateAccountMapping> accountMappingsNew = new ArrayList<CertificateAccountMapping>();
		for (ExternalConfigEntry entry : entries)
		{
			// Gson builds the object through the private no-arg constructor, so the pattern has to
			// be calculated explicitly on the next line.
			CertificateAccountMapping mapping = gson.fromJson(entry.getValue(), CertificateAccountMapping.class);
			mapping.calcPattern();
			if (LOG.isDebugEnabled())
			{
				LOG.debug(new StringBuilder("Add certificate-to-account mapping: ").append(mapping).toString());
			}
			accountMappingsNew.add(mapping);
		}
		return accountMappingsNew;
	}

	/** make sure mongodb service is initialized */
	public synchronized void readMappings()
	{
		List<CertificateAccountMapping> accountMappingsNew = readMappingsFromConfig();
		accountMappings = accountMappingsNew;
		timeLastRead = new Date();
		// write default account mappings if none were found in MongoDB
		if (accountMappings.size() == 0)
		{
			accountMappings = getDefaultMappings();
			writeMappings();
		}
	}

	/**
	 * Transient fields are excluded so the compiled Pattern is never written; disabling HTML
	 * escaping keeps characters like < and > in regexes readable in stored JSON.
	 */
	public static Gson getGsonInstance()
	{
		Gson gson = new GsonBuilder()
				// don't escape HTML characters such as < and >
				.disableHtmlEscaping()
				// exclude transient fields from being serialized
				.excludeFieldsWithModifiers(Modifier.TRANSIENT).create();
		return gson;
	}

	public static synchronized void writeMapping(CertificateAccountMapping mapping)
	{
		Gson gson = getGsonInstance();
		String json = gson.toJson(mapping);
		String name = getUniqueMappingName(mapping);
		MongoServiceCommandWrapper.insertExternalConfigEntries(CONFIG_NAMESPACE, name, json);
	}

	public static synchronized void deleteMapping(CertificateAccountMapping mapping)
	{
		Gson gson = getGsonInstance();
		// calculate the name of the config entry to delete
		String name = getUniqueMappingName(mapping);
		String json = gson.toJson(mapping);
		MongoServiceCommandWrapper.removeExternalConfigEntries(CONFIG_NAMESPACE, name, json);
	}

	/** this makes all accounts unique by prefixing account name with region */
	public static String getUniqueMappingName(CertificateAccountMapping mapping)
	{
		return new StringBuilder(CONFIG_NAME_PREFIX).append(mapping.getRegion()).append(SEP).append(mapping.getAccountName()).toString();
	}

	public static List<CertificateAccountMapping> getDefaultMappings()
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("Read new account mappings from DB");
		}
		List<CertificateAccountMapping> accountMappings = new ArrayList<CertificateAccountMapping>();
		// Group 1 is the tenant and group 2 the domain, matching the order of the properties added
		// below.
		String regexS4Hana = "CN=([^\\.]+)\\.(s4hana.ondemand.com), OU=.+?, O=.+?, L=.+?, ST=.+?, C=.+?";
		CertificateAccountMapping s4HanaMapping = new CertificateAccountMapping(ACCOUNT_NAME_S4_FACTORY, S_INNOVATIONS_ACCOUNT_EU1, REGION_EU_1 + "+" + LANDSCAPE_FACTORY, regexS4Hana,
				S_INNOVATIONS_ISSUER);
		s4HanaMapping.addCertProperty("S4-Tenant");
		s4HanaMapping.addCertProperty("S4-Domain");
		accountMappings.add(s4HanaMapping);
		// mappings for US_1+PRODUCTION
		s4HanaMapping = new CertificateAccountMapping(ACCOUNT_NAME_S4_FACTORY, S_INNOVATIONS_ACCOUNT_US1, REGION_US_1 + "+" + LANDSCAPE_FACTORY, regexS4Hana, S_INNOVATIONS_ISSUER);
		s4HanaMapping.addCertProperty("S4-Tenant");
		s4HanaMapping.addCertProperty("S4-Domain");
		accountMappings.add(s4HanaMapping);
		// mappings for AP_1+PRODUCTION
		s4HanaMapping = new CertificateAccountMapping(ACCOUNT_NAME_S4_FACTORY, S_INNOVATIONS_ACCOUNT_AP1, REGION_AP_1 + "+" + LANDSCAPE_FACTORY, regexS4Hana, S_INNOVATIONS_ISSUER);
		s4HanaMapping.addCertProperty("S4-Tenant");
		s4HanaMapping.addCertProperty("S4-Domain");
		accountMappings.add(s4HanaMapping);

		// mappings for VLAB (only EU_1+PRODUCTION)
		regexS4Hana = "CN=([^\\.]+)\\.(ssuite.ondemand.com), OU=.+?, O=.+?, L=.+?, ST=.+?, C=.+?";
		s4HanaMapping = new CertificateAccountMapping(ACCOUNT_NAME_S4HANA_VLAB, ACCOUNT_ID_S4HANA_VLAB, REGION_EU_1 + "+" + LANDSCAPE_FACTORY, regexS4Hana, S_INNOVATIONS_ISSUER);
		s4HanaMapping.addCertProperty("S4-Tenant");
		s4HanaMapping.addCertProperty("S4-Domain");
		accountMappings.add(s4HanaMapping);

		// mappings for DEV
		regexS4Hana = DEV_CERTIFICATE;
		s4HanaMapping = new CertificateAccountMapping(ACCOUNT_NAME_ECM_TEAM, DEV_ACCOUNT, REGION_EU_1 + "+" + LANDSCAPE_DEV, regexS4Hana);
		accountMappings.add(s4HanaMapping);
		// mapping for AL DEV
		regexS4Hana = ALDEV_CERTIFICATE_EU1;
		s4HanaMapping = new CertificateAccountMapping(ACCOUNT_NAME_S4_DEV, ALDEV_ACCOUNT, REGION_EU_1 + "+" + LANDSCAPE_DEV, regexS4Hana);
		accountMappings.add(s4HanaMapping);

		// mapping for ByDesign
		regexS4Hana = "CN=[^\\.]+, OU=CN=[^\\.]+ - BusinessByDesign, O=SAP Trust Community, C=DE";
		s4HanaMapping = new CertificateAccountMapping(ACCOUNT_NAME_ECM_BYDESIGN, ACCOUNT_ID_ECM_BYDESIGN, REGION_EU_1 + "+" + LANDSCAPE_FACTORY, regexS4Hana);
		accountMappings.add(s4HanaMapping);

		return accountMappings;
	}

	/**
	 * 
	 * @param certificate
	 *            the cert subject to match
	 * @param issuer
	 *            the certificate issuer to check
	 * @param certProperties
	 *            returns the parsed certificat properties from the subject
	 * @return the account id of the matching mapping, null if none matches
	 */
	public String mapSSLClientCertificateToAccount(String certificate, String issuer, Properties certProperties)
	{
		// refresh mappings every few minutes to check for updates in MongoDB
		refreshMappingsIfNecessary();
		// For example, region EU_1 with landscape PRODUCTION gives "EU_1+PRODUCTION", which must
		// equal the mapping's region exactly.
		String currentRegionAndLandscape = new StringBuilder(String.valueOf(currentRegion)).append("+").append(currentLandscape).toString();
		// check against all mappings
		for (CertificateAccountMapping map : accountMappings)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug(new StringBuilder("Try finding account for cert ").append(certificate).append(" with: ").append(map.toString()).append(" in region: ").append(currentRegionAndLandscape)
						.toString());
			}
			// if the map is for the same region as we are in!
			if (currentRegionAndLandscape.equals(map.getRegion()))
			{
				// if pattern specified then it must match the cert subject
				// names
				Matcher matcher = map.getCertPattern().matcher(certificate);
				// matches() requires the whole subject to fit, not just a part of it.
				if (matcher.matches())
				{
					if (LOG.isDebugEnabled())
					{
						LOG.debug(new StringBuilder("Found account for ").append(certificate).append(": ").append(map.getAccountId()).toString());
					}
					boolean issuerMatch;
					// if the mapping includes a certificate issuer then it
					// must match also
					if (map.getIssuer() != null)
					{
						// The comparison ignores case. A null issuer argument never matches a
						// mapping that has an issuer.
						issuerMatch = map.getIssuer().equalsIgnoreCase(issuer);
						if (LOG.isDebugEnabled())
						{
							LOG.debug(new StringBuilder("Check issuer ").append(map.getIssuer()).append(": ").append(issuerMatch).toString());
						}
					}
					else
					{
						// no issuer specified in mapping, we accept!
						issuerMatch = true;
					}
					// add all parsed certificate properties to the request
					for (int i = 0; i < matcher.groupCount() && i < map.getCertProperties().size(); i++)
					{
						String certPropString = matcher.group(i + 1);
						String key = map.getCertProperties().get(i);
						if (LOG.isDebugEnabled())
						{
							LOG.debug(new StringBuilder("Adding cert attribute to request ").append(key).append(": ").append(certPropString).toString());
						}
						if (certPropString != null)
						{
							certProperties.put(key, certPropString);
						}
					}
					if (issuerMatch)
					{
						return map.getAccountId();
					}
				}
			}
		}

		LOG.warn(new StringBuilder("Could not find account for certificate: '").append(certificate).append("'").toString());

		return null;
	}

	/**
	 * Get mapping with the specified parameters, null if not found.
	 * 
	 * @param accountName
	 * @param accountId
	 * @param region
	 * @return the matching mapping or null
	 */
	public CertificateAccountMapping getMapping(String accountName, String accountId, String region)
	{
		Iterator<CertificateAccountMapping> iterator = accountMappings.iterator();
		while (iterator.hasNext())
		{
			CertificateAccountMapping mapping = iterator.next();
			if (mapping.getAccountName().equals(accountName) && mapping.getAccountId().equals(accountId) && mapping.getRegion().equals(region))
			{
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Testing only
	 */
	public void clear()
	{
		this.accountMappings.clear();
		// make sure load is triggered
		this.timeLastRead = new Date(0L);
	}

	/**
	 * Testing only
	 * 
	 * @param regex
	 * @return the mapping with the given cert regex or null
	 */
	public CertificateAccountMapping getMappingForCertRegex(String regex)
	{
		for (CertificateAccountMapping mapping : accountMappings)
		{
			if (mapping.getCertRegex().equals(regex))
			{
				return mapping;
			}
		}
		return null;
	}
}
