package com.sap.ecm.server.internal;

import java.util.Date;
import java.util.LinkedList;

/**
 * ProblemCache is used to hold the last errors, warnings and infos.
 * 
 *
 */
public class ProblemCache {

	/**
	 * Each list keeps only the newest 20 entries. Older ones are dropped from the front.
	 */
	private static final int MAX_NUM_OF_ERRORS = 20;
	private static final int MAX_NUM_OF_WARNINGS = 20;
	
	
	/**
	 * Represents one problem (error, warning or info) of the problem cache.
	 * 
	 *
	 */
	public static class ProblemCacheEntry {
		// exception belonging to the entry
		private Throwable exception = null;
		private String message = null;
		private long creationTime= 0;

		/**
		 * Constructor.
		 * 
		 * @param message message belonging to the entry
		 * @param exception exception belonging to the entry
		 */
		public ProblemCacheEntry(String message, Throwable exception) {
			super();
			this.exception = exception;
			this.message = message;
			// Wall-clock time is used, so the getErrors, getWarnings and getInfos filters can
			// misorder entries if the system clock moves backwards.
			this.creationTime = System.currentTimeMillis();
		}
		
		/**
		 * Gets an exception belonging to the entry which might not be set.
		 * 
		 * @return
		 */
		public Throwable getException() {
			return this.exception;
		}
		
		/**
		 * The creation time (timestamp) in milliseconds of this entry.
		 * 
		 * @return
		 */
		public long getCreationTime() {
			return this.creationTime;
		}
		
		/**
		 * The message of the entry which might not be set.
		 * 
		 * @return
		 */
		public String getMessage() {
			return this.message;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			
			Date date = new Date(this.creationTime);
			sb.append("Problem at: "+date.toString()+"\n");
			
			if(message != null) {
				sb.append("Message: "+message+"\n");
			}
			
			if(exception != null) {
				// The full stack trace is embedded, so toString output can become long.
				String stackTrace = EcmUtilsApi.getStackTraceAsString(exception);
				sb.append(stackTrace+"\n");
			}
			
			return sb.toString();
		}
	}
	
	// cache of errors
	private static LinkedList<ProblemCacheEntry> errors = new LinkedList<ProblemCacheEntry>();
	
	// cache of warnings
	private static LinkedList<ProblemCacheEntry> warnings = new LinkedList<ProblemCacheEntry>();
	
	// cache of infos
	private static LinkedList<ProblemCacheEntry> infos = new LinkedList<ProblemCacheEntry>();
	
	/**
	 * Add an error to the problem cache.
	 * 
	 * @param message message belonging to the error
	 * @param exception exception belonging to the error
	 */
	public static synchronized void addError(String message, Throwable exception) {
		ProblemCacheEntry entry = new ProblemCacheEntry(message, exception);
		
		errors.add(entry);
		
		// Entries are appended in time order, so removing from the front discards the oldest. The
		// while loop still holds if the limit is ever lowered.
		while(errors.size() > MAX_NUM_OF_ERRORS) {
			errors.removeFirst();
		}
	}
	
	/**
	 * Add a warning to the problem cache.
	 * 
	 * @param message message belonging to the warning
	 * @param exception exception belonging to the warning
	 */
	public static synchronized void addWarning(String message, Throwable exception) {
		ProblemCacheEntry entry = new ProblemCacheEntry(message, exception);
		
		warnings.add(entry);
		
		while(warnings.size() > MAX_NUM_OF_WARNINGS) {
			warnings.removeFirst();
		}
	}
	
	/**
	 * Add an information to the problem cache.
	 * 
	 * @param message message belonging to the information
	 * @param exception exception belonging to the information
	 */
	public static synchronized void addInfo(String message, Throwable exception) {
		ProblemCacheEntry entry = new ProblemCacheEntry(message, exception);
		
		infos.add(entry);
		
		// Infos share the warnings limit, since there is no separate info constant.
		while(infos.size() > MAX_NUM_OF_WARNINGS) {
			infos.removeFirst();
		}
	}
	
	/**
	 * Gets all errors which are newer than the given timestamp.
	 * 
	 * @param timeStampBefore timestamp before all returned problem cache entries are created.
	 * 
	 * @return all errors with creation time newer than the given timestamp in the order from oldest to latest.
	 */
	public static synchronized LinkedList<ProblemCacheEntry> getErrors(long timeStampBefore) {
		// A new list is returned so callers can iterate without holding the class lock. The
		// entries themselves are shared.
		LinkedList<ProblemCacheEntry> result = new LinkedList<ProblemCacheEntry>();
		
		for(ProblemCacheEntry nextCacheEntry : errors) {
			// Strictly greater, so an entry created in the same millisecond as timeStampBefore is
			// excluded. Passing 0 returns every cached entry.
			if(nextCacheEntry.getCreationTime() > timeStampBefore) {
				result.add(nextCacheEntry);
			}
		}
		
		return result;
	}
	
	/**
	 * Gets all warnings which are newer than the given timestamp.
	 * 
	 * @param timeStampBefore timestamp before all returned problem cache entries are created.
	 * 
	 * @return all warnings with creation time newer than the given timestamp in the order from oldest to latest.
	 */
	public static synchronized LinkedList<ProblemCacheEntry> getWarnings(long timeStampBefore) {
		LinkedList<ProblemCacheEntry> result = new LinkedList<ProblemCacheEntry>();
		
		for(ProblemCacheEntry nextCacheEntry : warnings) {
			if(nextCacheEntry.getCreationTime() > timeStampBefore) {
				result.add(nextCacheEntry);
			}
		}
		
		return result;
	}
	
	/**
	 * Gets all infos which are newer than the given timestamp.
	 * 
	 * @param timeStampBefore timestamp before all returned problem cache entries are created.
	 * 
	 * @return all infos with creation time newer than the given timestamp in the order from oldest to latest.
	 */
	public static synchronized LinkedList<ProblemCacheEntry> getInfos(long timeStampBefore) {
		LinkedList<ProblemCacheEntry> result = new LinkedList<ProblemCacheEntry>();
		
		for(ProblemCacheEntry nextCacheEntry : infos) {
			if(nextCacheEntry.getCreationTime() > timeStampBefore) {
				result.add(nextCacheEntry);
			}
		}
		
		return result;
	}
	
}
