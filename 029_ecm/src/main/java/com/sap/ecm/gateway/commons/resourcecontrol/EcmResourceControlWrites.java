package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * A class for mangement of resource control of write operations. It throttles
 * write requests per account. Throttling is accomplished by a delay in delayWrite:
 * the caller of a write should have a finally clause that always calls
 * finishWriteOperation.
 */
public class EcmResourceControlWrites {
	
	private static final int eventsToLogAfterLoggingIsTriggered = 10;

	private static EcmResourceControlWrites instance = new EcmResourceControlWrites();
	
	private static Logger logger = Logger.getLogger(EcmResourceControlWrites.class);
	protected AtomicInteger activeWriteOperations = new AtomicInteger(0);
	protected ConcurrentHashMap<String, Integer> writesPerAccount = new ConcurrentHashMap<String, Integer>();
	protected ConcurrentHashMap<String, WriteControlSemaphore> semaphoreMap = new ConcurrentHashMap<String, WriteControlSemaphore>();

	/**
	 * eventsToLog and localPrinter are plain instance fields shared by all writer threads without
	 * synchronization.
	 */
	private int eventsToLog = 0;
	private PrintWriter localPrinter = null;
	
	protected EcmResourceControlWrites() {
	}

  public static EcmResourceControlWrites getInstance() {
  	return instance;
  }

  /**
   * Throttles write requests among accounts by waiting on the account specific
   * semaphore until a write permit is available.
   */
  public void delayWrite(EcmResourceControlWritesInfo info) {
  	EcmContext context = info.getContext();
  	// When throttling is skipped, setRelease is never called on the info.
  	if ((context == null) || (context.isAdminContext()) || (context.getAccount() == null)) {
  		// no throttling without context, for admin contexts or without account
  		return;
  	}
  	String account = context.getAccount();
  	
  	waitUsingSemaphore(account);
  	
  	incrementNumberOfWrites(account);
  	// Tells the caller a permit was taken and must be given back through finishWriteOperation.
  	info.setRelease(true);
  	return;
  }

	private void waitUsingSemaphore(String account) {
		// use an account specific semaphore to limit active write operations
		localPrinter = getLocalWriter();
		
		WriteControlSemaphore accountSemaphore;
		
		// create account specific semaphore if it does not exist
    if (semaphoreMap.containsKey(account)) {
    	accountSemaphore = semaphoreMap.get(account);
    }
    else {
    	// if semaphore for the account does not exist: create and save it
    	int maximumWrites = computeMaximumWritesOfAccount(account);
    	accountSemaphore = new WriteControlSemaphore(maximumWrites, true);
    	// putIfAbsent decides a race between threads creating the semaphore, so all threads of an
    	// account share one instance.
    	WriteControlSemaphore putResult = semaphoreMap.putIfAbsent(account, accountSemaphore);
    	if (putResult != null) {
    		// then some other thread already created a semaphore for this account
    		// and we use this one
    		accountSemaphore = semaphoreMap.get(account);
    	}
    }
    
    writeStatusToLog();
		
    // Running out of permits enables detailed warning logging for the next 10 writes, and each new
    // exhaustion resets that count.
    if (accountSemaphore.availablePermits() < 1) {
    	//waiting thread
    	logOutOfPermits(account);
    	if (eventsToLog == 0) {
    		String message = "Start Logging Write Control.";
    		Tracer.logWarning(logger, message, null);
    	}
    	eventsToLog = eventsToLogAfterLoggingIsTriggered;
    }
    
    if ((eventsToLog > 0)) {
    	eventsToLog -= 1;
    	writeToLog();
    	if (eventsToLog == 0) {
    		String message = "Stop Logging Write Control.";
    		Tracer.logWarning(logger, message, null);
    	}
    }
    
		// Uninterruptible, so a blocked writer waits for a permit even if its thread is
		// interrupted.
		accountSemaphore.acquireUninterruptibly();
	}
	
	protected void logOutOfPermits(String account) {
		if (EcmConfig.runsLocal()) {
			String message = "OutOfPermits; TimeStamp: " + System.currentTimeMillis() + 
					"; Account: " + account + ";";
			
			localPrinter.println(message);
			localPrinter.flush();
		}
	}

	protected void writeStatusToLog() {
		if (EcmConfig.runsLocal()) {
			synchronized (this) {

			String activeWritesOverall = activeWriteOperations.toString();
			
			String activeWritesPerAccount = writesPerAccount.toString();
			    
		  HashMap<String,Integer> permitMap = new HashMap<String,Integer>();
		  List<String> activeAccountList = new ArrayList<String>();
		  for (String i : semaphoreMap.keySet()) {
		  	WriteControlSemaphore semaphore = semaphoreMap.get(i);
		  	
		  	permitMap.put(i, semaphore.availablePermits());
		  	activeAccountList.add(i);
		  }
		  
		  String availablePermitsPerAccount = permitMap.toString();
		  String activeAccounts = activeAccountList.toString();
		    
		    String message = "IncomingWrite; TimeStamp: " + System.currentTimeMillis() +
		    		"; ActiveAccounts: " + activeAccounts +
		    		"; ActiveWritesOverall: " + activeWritesOverall + 
		    		"; ActiveWritesPerAccount: " + activeWritesPerAccount + 
		    		"; avialablePermitsPerAccount: " + availablePermitsPerAccount + ";";
		    
		    
		    localPrinter.println(message);
		    
		    localPrinter.flush();

			}
		}
	}

	/**
	 * Computes the maximum number of concurrent writes for one account considering the overall maximum of the system,
	 * the number of active writes of this account and the number of accounts being active at the moment.
	 * @param account account for which the maximum is to be computed
	 */
	protected int computeMaximumWritesOfAccount(String account) {
		// a fixed share of the overall max is distributed equally among the active accounts,
		// the rest proportionally to the account's share of the active writes

	  int maximumTotalNumberOfWrites = getTotalMaximumOfWrites();
		// Accounts count as active only while they have writes in progress, because the count
		// entry is removed when it reaches zero.
		int numberOfAccounts = writesPerAccount.entrySet().size();
		if (numberOfAccounts == 0) {
			numberOfAccounts = 1;
		}

		// Zero counts are raised to 1 to avoid division by zero and to give an idle account a
		// nonzero share.
		Integer writesOfAccount = getActiveWritesOfAccount(account);
		if (writesOfAccount == 0) {
			writesOfAccount = 1;
		}
		int globalActiveWrites = activeWriteOperations.get();
		if (globalActiveWrites == 0) {
			globalActiveWrites = 1;
		}

		double fairnessParameter = 0.2; 
		
		double globalWriteShare = fairnessParameter * maximumTotalNumberOfWrites / numberOfAccounts;
		double accountSpecificShare = (1 - fairnessParameter) * writesOfAccount
				* maximumTotalNumberOfWrites / globalActiveWrites;
		
		// Example with the default 1000 total, 4 active accounts, 10 of 100 global writes for this
		// account: 0.2*1000/4 = 50, plus 0.8*10*1000/100 = 80, gives a maximum of 130.
		int maximumWrites = (int) (globalWriteShare + accountSpecificShare);
		
		if (maximumWrites == 0) {
			maximumWrites = 1;
		}
		
		logCalculatedMaximum(account, maximumTotalNumberOfWrites, numberOfAccounts, writesOfAccount, globalActiveWrites, maximumWrites);

		return maximumWrites;
	}

	protected void logCalculatedMaximum(String account, int maximumTotalNumberOfWrites, int numberOfAccounts, Integer writesOfAccount, 
			int globalActiveWrites, int maximumWrites) {
		if (EcmConfig.runsLocal()) {
			String message = "CalculatingAccountMax; TimeStamp: " + System.currentTimeMillis() + "; Account: " + account + 
					"; CalcuatedMaximum: " + Integer.toString(maximumWrites) + "; maximumTotalNumberOfWrites: " + maximumTotalNumberOfWrites + 
					"; numberOfAccounts: " + numberOfAccounts + 
					"; writesOfAccount: " + writesOfAccount + 
					"; globalActiveWrites: " + globalActiveWrites + ";";
			
			localPrinter.println(message);
			
			localPrinter.flush();
		}
	}

	// puts the entry if it does not exist and increments the number of writes
	// works in concurrent access as the CAS method tries to retry writing to the map if two threads try to increase the count
	protected void incrementNumberOfWrites(String account) {
		boolean updateSuccessful;

		// Compare-and-replace loop: a replace that loses a race retries with the latest value. The
		// putIfAbsent seeds 0 so that replace has an entry to compare against.
		do {
			Integer currentValue = writesPerAccount.get(account);
			Integer newValue = 0;

			if (currentValue == null) {
				Integer oldValue = writesPerAccount.putIfAbsent(account, newValue);
				if (oldValue == null) {
					currentValue = newValue;
				} else {
					currentValue = oldValue;
				}
			}

			newValue = currentValue + 1;

			updateSuccessful = writesPerAccount.replace(account, currentValue,
					newValue);
		} while (!updateSuccessful);

		activeWriteOperations.incrementAndGet();
	}

  /**
   * Decrements the count of active write operations and adjusts the permits of the account's semaphore.
   */
  public void finishWriteOperation(EcmResourceControlWritesInfo info) {
    EcmContext context = info.getContext();
		// This must run only when delayWrite took a permit. Otherwise the context can be null, or
		// the count entry can be missing, and decrementWriteCount fails on the null.
		String account = context.getAccount();
		
		decrementWriteCount(account);
		releaseSemaphore(account);
  }
  
  private void releaseSemaphore(String account) {
  	if (semaphoreMap.get(account) == null) {
  		return;
  	}
  	
  	// Recomputes the account's maximum after each finished write and moves the free permits to
  	// (maximum minus active writes). That also returns the permit taken in delayWrite.
  	synchronized(semaphoreMap.get(account)) {
	  	int maxWrites = computeMaximumWritesOfAccount(account);
	  	int activeWritesForThisAccount = getActiveWritesOfAccount(account);
	  	int currentNumberOfPermits = semaphoreMap.get(account).availablePermits();
	  	
	  	int availableWrites = maxWrites - activeWritesForThisAccount;
	  	
	  	if (currentNumberOfPermits < availableWrites) {
	  		//increase permits
	  		int permitsToAdd = availableWrites - currentNumberOfPermits;
	  		semaphoreMap.get(account).release(permitsToAdd);
	  	} else if (currentNumberOfPermits > availableWrites) {
	  		//reduce permits
	  		int permitsToRemove = currentNumberOfPermits - availableWrites;
	  		// reducePermits can drive the count negative, and then later acquires block until
	  		// enough releases arrive.
	  		semaphoreMap.get(account).reducePermits(permitsToRemove);
	  	}
	  	}
  }
  
	private Integer getActiveWritesOfAccount(String account) {
		Integer activeWritesForThisAccount = writesPerAccount.get(account);
		if (activeWritesForThisAccount == null) {
			activeWritesForThisAccount = 0;
		}
		return activeWritesForThisAccount;
	}

	/**
   * decrements the number of active writes for one account. If it reaches zero, the entry is removed from the map.
   */
  protected void decrementWriteCount(String account) {
    activeWriteOperations.decrementAndGet();
    
  	Integer newValue;
  	boolean updateSuccessful;
  	
  	do {
      Integer currentValue = writesPerAccount.get(account);
      newValue = currentValue - 1;
      
      updateSuccessful = writesPerAccount.replace(account, currentValue, newValue);
  	} while (!updateSuccessful);
  	
  	if (newValue==0) {
      // The two-argument remove deletes the entry only if it is still 0, so a concurrent increment
      // is not lost.
      writesPerAccount.remove(account, newValue);
  	}
  }

  protected int getTotalMaximumOfWrites() {
  	String value = EcmConfig.getFirstGeneralString("writeDelayMaxNumberOfWrites:");
  	if (value == null) {
  		// With no configuration, the default total is 1000 concurrent writes.
  		return 1000;
  	}

  	return Integer.parseInt(value);
	}

	private void writeToLog() {
	  String activeWritesOverall = activeWriteOperations.toString();
	  
	  String activeWritesPerAccount = writesPerAccount.toString();
	    
	  HashMap<String,Integer> permitMap = new HashMap<String,Integer>();
	  for (String i : semaphoreMap.keySet()) {
	  	WriteControlSemaphore semaphore = semaphoreMap.get(i);
	  	
	  	permitMap.put(i, semaphore.availablePermits());
	  }
	  
	  String availablePermitsPerAccount = permitMap.toString();
	    
	  Tracer.logWarning(logger, "Overall active writes", null);
	  Tracer.logWarning(logger, activeWritesOverall, null);
	  Tracer.logWarning(logger, "Active writes per account", null);
	  Tracer.logWarning(logger, activeWritesPerAccount, null);
	  Tracer.logWarning(logger, "Available permits per account", null);
	  Tracer.logWarning(logger, availablePermitsPerAccount, null);
	}
	
	protected PrintWriter getLocalWriter() {
		PrintWriter returnWriter = null;
		if (EcmConfig.runsLocal()) {
			try {
				// A new appending writer is opened on every write in a local run.
				returnWriter = new PrintWriter(new FileWriter("local-write-simulation-log.txt", true));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e.getMessage());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		
		return returnWriter;
	}
	
}
