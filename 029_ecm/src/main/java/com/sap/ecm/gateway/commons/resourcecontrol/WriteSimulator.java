/*
 * Runs a load test that repeatedly creates and deletes one folder in a repository owned by each
 * thread, then reports average timings per account. startSimulation builds one WriteStatistics per
 * account and one simulator thread per parallel slot. Each simulator's constructor creates or
 * reuses its repository and tenant before any thread starts, and run then loops sleep, create,
 * delete until the shared stop flag is set. stopSimulation sets the flag, joins every thread,
 * removes each repository's tenants, prints statistics through the interpreter and clears the
 * static lists, which startSimulation only appends to.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.util.ArrayList;

import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class WriteSimulator extends Thread {
	
	// ****************************************************** CLASS PART *****************************************	
	
	private static Logger logger = Logger.getLogger(WriteSimulator.class);
	
	/**
	 * Volatile so every running thread sees the value written by stopSimulation and leaves its
	 * loop.
	 */
	private static volatile boolean isStop = false;
	
	/**
	 * Set before any simulator is constructed, because createRepoAndTenant already prints through
	 * it; stopSimulation sets it back to null.
	 */
	private static EcmCommandInterpreter intr = null;
	
	private static long simulationStartTime;
	
	/**
	 * statisticsList is filled in account order, so its index equals accountNumber, and each
	 * simulator finds its statistics with statisticsList.get(accountNumber).
	 */
	private static ArrayList<WriteSimulator> simulatorList = new ArrayList<>();
	private static ArrayList<WriteStatistics> statisticsList = new ArrayList<>();
	
	private static String defaultAccountName = "WriteSimulatorAccount";
	private static String defaultRepoPostFix = "_repo";
	private static String defaultTenantName = "default";
	private static String defaultFolderPostFix = "_folder";
	private static String defaultUsername = "WriteSimulationUser";
	
	/**
	 * Each inner list holds the delay at index 0 and the thread count at index 1; for example
	 * [[100, 2], [500, 1]] gives WriteSimulatorAccount0 with repos _repo0 and _repo1 sleeping 100
	 * between cycles, and WriteSimulatorAccount1 with one thread.
	 */
	public static void startSimulation(ArrayList<ArrayList<Long>> accountList, EcmCommandInterpreter interpreter){
		
		isStop = false;
		simulationStartTime = System.currentTimeMillis();
		intr = interpreter;
		
		// All simulators are constructed first, which sets up their repositories, and only then
		// started in the loop below.
		for (int accountNumber=0; accountNumber < accountList.size(); accountNumber++){
			Long accountDelay = accountList.get(accountNumber).get(0);
			Long numberOfParallelThreads = accountList.get(accountNumber).get(1);
			WriteStatistics nextStatistics = new WriteStatistics(accountNumber, accountDelay, numberOfParallelThreads);
			statisticsList.add(nextStatistics);
			for (int threadNumber=0; threadNumber < numberOfParallelThreads; threadNumber++){
				WriteSimulator nextSimulator = new WriteSimulator(accountNumber, accountDelay, threadNumber);
				simulatorList.add(nextSimulator);
			}
		}
		
		for (WriteSimulator nextSimulator : simulatorList){
			nextSimulator.start();
		}
		
		String message = new StringBuilder("Write content simulation started. Accounts and delays: ")
				.append(accountList.toString()).toString();
		Tracer.logWarning(logger, message, null);
	}
	
	public static void stopSimulation(){
		
		// Threads check the flag only between cycles, so each finishes its current sleep and
		// create/delete before join returns.
		isStop = true;
		
		for (WriteSimulator writeSimulator : simulatorList){
			try {
				writeSimulator.join();
			} catch (InterruptedException e) {
				// An interrupt here aborts the stop, leaving later threads unjoined and the static
				// lists not cleared.
				throw new CmisRuntimeException(e.getMessage(), e);
			}
		}
		
		// Cleanup starts only after every thread has ended, so no folder write runs against a
		// repository whose tenants are being removed.
		for (WriteSimulator writeSimulator : simulatorList){
			writeSimulator.deleteRepoAndTenant();
		}
		
		intr.println(new StringBuilder("Duration of simulation: ").append(System.currentTimeMillis() - simulationStartTime).toString());
		
		intr.println("");
		
		for (WriteStatistics writeStatistics : statisticsList){
			writeStatistics.printStatistics();
		}
		
		// Clearing lets the next startSimulation rebuild both lists with indices starting from
		// zero.
		simulatorList.clear();
		statisticsList.clear();
		
		intr = null;
		
		String message = "Write content simulation stopped.";
		Tracer.logWarning(logger, message, null);
	}
	
	/**
	 * Keeps one slot per thread in each list; a thread only ever updates the slot at its own
	 * threadNumber.
	 */
	private static class WriteStatistics {
		
		int accountNumber;
		Long accountDelay;
		Long numberOfParallelThreads;
		ArrayList<Long> summedWriteTimeThreads = new ArrayList<>();
		ArrayList<Long> summedDeleteTimeThreads = new ArrayList<>();
		ArrayList<Long> numberOfCreatedFoldersThreads = new ArrayList<>();
		
		WriteStatistics(int accountNumber, Long accountDelay, Long numberOfParallelThreads){
			
			this.accountNumber = accountNumber;
			this.accountDelay = accountDelay;
			this.numberOfParallelThreads = numberOfParallelThreads;
			// The slots are prefilled with zero because ArrayList.set needs the index to exist
			// already.
			for (int i = 0; i < numberOfParallelThreads ; i++){
				summedWriteTimeThreads.add(0L);
				summedDeleteTimeThreads.add(0L);
				numberOfCreatedFoldersThreads.add(0L);
			}				
		}
		
		public void increaseWriteTime(long additionalTime, int threadNumber){
			
			summedWriteTimeThreads.set(threadNumber, summedWriteTimeThreads.get(threadNumber) + additionalTime);
		}
		
		public void increaseDeleteTime(long additionalTime, int threadNumber){
			
			summedDeleteTimeThreads.set(threadNumber, summedDeleteTimeThreads.get(threadNumber) + additionalTime);
		}
		
		public void incrementNumberOfCreatedFolders(int threadNumber){
			
			numberOfCreatedFoldersThreads.set(threadNumber, numberOfCreatedFoldersThreads.get(threadNumber) + 1);
		}
		
		/**
		 * Sums all thread slots and divides by the total number of folders with integer division,
		 * e.g. 1050 ms write time over 10 folders gives 105; with no folders the averages stay 0
		 * instead of dividing by zero.
		 */
		public void printStatistics(){
			
			intr.println(new StringBuilder("Account number: ").append(accountNumber).toString());
			intr.println(new StringBuilder("Number of parallel threads: ").append(numberOfParallelThreads).toString());
			intr.println(new StringBuilder("Delay between folder creations: ").append(accountDelay).append(" ms").toString());
			long writeTimeAllThreads = 0;
			long deleteTimeAllThreads = 0;
			long numberOfCreatedFoldersAllThreads = 0;
			for (int i=0; i < numberOfParallelThreads; i++){
				writeTimeAllThreads += summedWriteTimeThreads.get(i);
				deleteTimeAllThreads += summedDeleteTimeThreads.get(i);
				numberOfCreatedFoldersAllThreads += numberOfCreatedFoldersThreads.get(i);
			}
			long averageWriteTime = 0;
			long averageDeleteTime = 0;
			if (numberOfCreatedFoldersAllThreads > 0){
				averageWriteTime = writeTimeAllThreads / numberOfCreatedFoldersAllThreads;
				averageDeleteTime = deleteTimeAllThreads / numberOfCreatedFoldersAllThreads;
			}
			intr.println(new StringBuilder("Created folders: ").append(numberOfCreatedFoldersAllThreads).toString());
			intr.println(new StringBuilder("Average duration of folder creation: ").append(averageWriteTime).toString());
			intr.println(new StringBuilder("Average duration of folder deletion: ").append(averageDeleteTime).toString());
			intr.println("");
			String message = new StringBuilder("Write simulation statistics - average write duration for account number ")
					.append(accountNumber).append(" is: ").append(averageWriteTime).toString();
			Tracer.logWarning(logger, message, null);
		}
	}
	
	// ****************************************************** OBJECT PART **********************************************
	
	private String account = null;
	
	private int accountNumber;
	private int threadNumber;
	private Long accountDelay;
	
	/**
	 * Unique per account and thread, e.g. account 1, thread 2 gives WriteSimulatorAccount1_repo2.
	 */
	private String uniqueRepoName;
	
	RepositoryConfigEntry repConfigEntry;
	EcmContext context;
	MongoService mongoService;
	/**
	 * Built once and reused for every creation, so each cycle makes a folder with the same name;
	 * the previous one is always deleted first within the same cycle.
	 */
	PropertiesMongo pIn;
	
	public WriteSimulator(int accountNumber, Long accountDelay, int parallelThreadNumber){
		
		account = new StringBuilder(defaultAccountName).append(String.valueOf(accountNumber)).toString();
		this.accountNumber = accountNumber;
		this.threadNumber = parallelThreadNumber;
		this.accountDelay = accountDelay;
		uniqueRepoName = new StringBuilder(account).append(defaultRepoPostFix).append(threadNumber).toString();

		// Per-thread context on the default tenant with the simulation user, bound to this
		// simulator's account.
		context = EcmConfigForMongoDbMaster.getContextWithMasterCounter(defaultTenantName, defaultUsername);
		context.setAccount(account);
		mongoService = new MongoService(context);
		
		String name = new StringBuilder(account).append(defaultFolderPostFix).append(Integer.toString(threadNumber)).toString();
		pIn = new PropertiesMongo();
		pIn.setProperty(DefaultPropertyFactory.createNameProp(name));
		pIn.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_FOLDER.value()));
		
		// Must come last: createRepoAndTenant uses uniqueRepoName and mongoService, which are
		// assigned above.
		repConfigEntry = createRepoAndTenant(account);
	}
	
	@Override
    public void run() {
		
        while (!isStop) {
        	// The delay comes before the first write, so a thread's first folder appears only
        	// after one full delay.
        	EcmUtils.sleep(accountDelay, 0);
        	writeAndDeleteFolder();
        }
    }
	
	private void writeAndDeleteFolder(){
		
			long startTime = System.currentTimeMillis();
			// The measured write time includes resolving the root folder by path as well as
			// creating the folder.
			String rootFolder = mongoService.getObjectByPath(repConfigEntry.getRepositoryId(), "/", null, null, null, null, null, null, null).getId();
			String folderId = mongoService.createFolder(repConfigEntry.getRepositoryId(), pIn, rootFolder, null, null, null, null);
			// Counted only after createFolder returns; an exception from either call is not caught
			// here and ends this thread's run loop.
			statisticsList.get(accountNumber).increaseWriteTime(System.currentTimeMillis() - startTime, threadNumber);
			statisticsList.get(accountNumber).incrementNumberOfCreatedFolders(threadNumber);
			
			startTime = System.currentTimeMillis();
			// Deletion is timed separately from creation so the two averages can be reported
			// apart.
			mongoService.deleteObject(repConfigEntry.getRepositoryId(), folderId, true, null);
			statisticsList.get(accountNumber).increaseDeleteTime(System.currentTimeMillis() - startTime, threadNumber);
	}
	
	/**
	 * Uses an admin context for this account; if the repository lookup throws not-found, only the
	 * "not deleted" line is printed.
	 */
	private void deleteRepoAndTenant(){
		
		long startTime = System.currentTimeMillis();
		RepositoryConfigEntryMongo repConfigEntry = null;
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		try {			
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			toFetch.setFetchAllTenants(true);
			// Fetching all tenants makes the loop remove every tenant of the repository, not only
			// the default one.
			repConfigEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(uniqueRepoName, toFetch, context);
			
			for (String tenantID : repConfigEntry.getTenants()){
				MongoServiceCommandWrapper.removeTenant(repConfigEntry.getRepositoryId(), tenantID);
			}
			
			intr.println(new StringBuilder("\n ********* Repo for account ")
					.append(account).append(" deleted (duration: ").append(System.currentTimeMillis() - startTime).append(") **********\n").toString());
		} catch (CmisObjectNotFoundException e1) {
			intr.println(new StringBuilder("\n ********* Repo for account ").append(account).
			append(" not deleted (duration: ").append(System.currentTimeMillis() - startTime).append(") **********\n").toString());
		}  
		
	}

	/**
	 * Reuses an existing repository of this name, so a rerun does not create duplicates; not-found
	 * is mapped to null so both cases share the creation branch.
	 */
	private RepositoryConfigEntry createRepoAndTenant(String account){
		RepositoryConfigEntry repConfigEntry;
		
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter();
		context.setAccount(account);
		try {
			repConfigEntry = MongoServiceCommandWrapper.showRepositoryForName(account, uniqueRepoName);
		} catch (CmisObjectNotFoundException e) {
			repConfigEntry = null;
		} 
		
		if(repConfigEntry == null){
			// After configuring, the entry is fetched again because
			// configureRepositoryByVisibility's result is not used for the repository id.
			MongoServiceCommandWrapper.configureRepositoryByVisibility(account, uniqueRepoName, uniqueRepoName, null, null, "accountpublic","ecmTestApp", "ecmTestApp", defaultTenantName, null, null, null, null, false, false, null);
			repConfigEntry = MongoServiceCommandWrapper.showRepositoryForName(account, uniqueRepoName);
			intr.println(new StringBuilder("\n ********* Repo  ").append(uniqueRepoName).append(" created **********\n").toString());
		}
		
		// Adds the default tenant only when missing, which covers a reused repository whose
		// tenants were removed by an earlier stopSimulation.
		if(!repConfigEntry.getTenants().contains(defaultTenantName)){
			MongoServiceCommandWrapper.addTenant(repConfigEntry.getRepositoryId(), defaultTenantName, null, null, null);
			intr.println(new StringBuilder("\n ********* Tenant  ").append(defaultTenantName).append(" added **********\n").toString());
		} 
		
		// access the root folder once so the repository is reachable before the thread starts
		mongoService.getObjectByPath(repConfigEntry.getRepositoryId(), "/", null, null, null, null, null, null, null).getId();
		
		// The returned entry supplies the repository id for every createFolder and deleteObject
		// call in this thread.
		return repConfigEntry;
	}
		
}
