/*
 * Represents a monitoring index whose name is the prefix ".marvel-es-" followed by a yyyy.MM.dd
 * date, and removes such indexes once they are older than a configured number of days. The
 * constructor parses the date from the name. clean lists the matching indexes on a server and
 * builds a MarvelIndex for each name. Any index whose date falls before now minus the expiry
 * period is deleted. The expiry period is read once from configuration into a static field,
 * falling back to 14 when the value is not a number.
 */
package com.sap.ecm.gateway.elastic;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.fulltext.ServerSelector;
import com.sap.ecm.server.internal.PersistenceException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class MarvelIndex extends AbstractIndex {
	private static final String MARVEL_ES = ".marvel-es-";

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.US);

	private MarvelIndex() {
		this(new BreakingRandomSelector());
	}

	/**
	 * The server is chosen once here, and delete() and create() later use it. The URL returned by
	 * getUrlFor is not kept.
	 */
	private MarvelIndex(ServerSelector serverSelector) {
		this.serverSelector = serverSelector;
		server = this.serverSelector.server();
		getUrlFor(server);
	}

	public MarvelIndex(String name) {
		this();
		this.name = name; 
		if (name != null) {
			try {
				// The date is the text after the prefix. If parsing fails, the exception is
				// dropped and date stays null, so before() returns false and the index is never
				// deleted by clean.
				String indexDate = name.substring(MARVEL_ES.length());
				date = this.sdf.parse(indexDate);
			} catch (ParseException e) {
			}			
		}
	}

	String name;
	Date date;

	public boolean before(Date when) {
		// Returns false, not true, when either date is unknown.
		if (date == null || when == null) {
			return false;
		}
		return date.before(when);
	}

	public static Date expiryDate(Date now) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		// Subtracts the expiry days from now; with the default of 14, the cutoff is fourteen days
		// earlier.
		cal.add(Calendar.DATE, - getExpiryInDays());
		return cal.getTime();
	}
	
	private static int expiryInDays = 0;

	public static int getExpiryInDays() {
		// A value of 0 means not yet loaded. A configured 0, or setExpiryInDays(0), makes the next
		// call read the configuration again.
		if (expiryInDays == 0) {
			try {
				expiryInDays = Integer.parseInt(EcmConfig.getFirstGeneralString("esMarvelIndexExpiryInDays:")); 
			} catch (NumberFormatException ex) {
				expiryInDays = 14; // hard coded value is default
			}
		}
		return expiryInDays;
	} 
	
	public static void setExpiryInDays(int expiryInDays) {
		MarvelIndex.expiryInDays = expiryInDays;
	} 

	@Override
	public String toString() {
		return name;
	}

	public void clean() throws PersistenceException {
		clean(new BreakingRandomSelector());
	}

	public Set<String> cleanTest() throws PersistenceException {
		return clean(new BreakingRandomSelector(), false);
	}

	public void clean(ServerSelector serverSelector) throws PersistenceException {
		clean(serverSelector, true);
	}

	// With delete false the expired indexes are only listed, not removed. Returns the names of the marvel indexes found.
	private Set<String> clean(ServerSelector serverSelector, boolean delete) throws PersistenceException {
		String serverURL = getUrlFor(serverSelector.server());
		Date expiryDate = expiryDate(new Date()); 
		Set<String> indexNames = marvelIndexes(serverURL);
		// With delete false, or when nothing matches, the names are returned without any deletion.
		if (!delete || indexNames.isEmpty()) {
			return indexNames;
		}
		for (Iterator<String> iterator = indexNames.iterator(); iterator.hasNext();) {
			// Each name gets its own instance with a freshly selected server, which may differ
			// from the server used for listing.
			MarvelIndex marvelIndex = new MarvelIndex((String) iterator.next());
			if (marvelIndex.before(expiryDate)) {
				marvelIndex.delete();
			} 
		}
		return indexNames;
	}

	// gets a list of all MarvelIndex names
	private Set<String> marvelIndexes(String serverURL) throws PersistenceException {
		// The wildcard pattern is URL-encoded, and the top-level keys of the response body are
		// taken as the index names.
		final Response response = execute("GET", serverURL + "/" + Utils.urlEncodingFor(MARVEL_ES + "*"));
		final Document indexes = response.body();
		return indexes.keySet();
	}	

	public Response delete() throws PersistenceException {
		Response response = null;
		try {
			response = execute("DELETE", getUrlFor(server) + "/" + Utils.urlEncodingFor(name));
		} catch (IndexMissingException e) {
			// A missing index is ignored and null is returned.
		}
		return response;
	}

	public Response create() throws PersistenceException {
		final Response response = execute("POST", getUrlFor(server) + "/" + Utils.urlEncodingFor(name));
		return response;
	}

}
