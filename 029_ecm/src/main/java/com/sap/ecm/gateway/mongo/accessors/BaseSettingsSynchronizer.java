/*
 * Background synchronizer that repeatedly pulls base settings through
 * DbAndConfigAccessor.syncOperations, passing a 60000 ms interval to runLoop with no initial
 * sleep. Index creation is requested only on the main server and at most once per hour.
 */
package com.sap.ecm.gateway.mongo.accessors;

import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.Synchronizer;

/**
 * Thread taking care for synchronizing base settings 
 */
public class BaseSettingsSynchronizer extends Synchronizer {

	private static final long BASE_SETTINGS_UPDATE_INTERVAL = 60000;
	private MainServerSynchronizer mainServerSynchonizer;
	
	/**
	 * Starting at 0 makes the first main-server run ensure indexes, since the elapsed time then
	 * exceeds an hour.
	 */
	private long lastEnsureIndexes = 0;
	
	public BaseSettingsSynchronizer(MainServerSynchronizer mainServerSynchonizer) {
		super("EcmBaseSettingsSynchronizer");
		this.mainServerSynchonizer = mainServerSynchonizer;
	}
	
	public BaseSettingsSynchronizer()
	{
		super("EcmBaseSettingsSynchronizer");
		this.mainServerSynchonizer = new MainServerSynchronizer();		
	}
	
	/**
	 * Runs regular synchronization
	 */
	@Override
	public void run()
	{
	    String method = "BaseSettingsSynchronizer.run()";
	    long sleepDuration = BASE_SETTINGS_UPDATE_INTERVAL;
	    boolean sleepBeforeFirstRun = false;
	    runLoop(method,sleepDuration,sleepBeforeFirstRun);
	}

	/**
	 * Runs one synchronization loop
	 */	
	@Override
	public long runOnce()
	{
		try
		{
			setStartTime();

			boolean ensureIndexes = mainServerSynchonizer.isMainServer();

			long currentTimeMillis = System.currentTimeMillis();
			// make sure indexes are ensured only once per Hour.
			if (ensureIndexes && ((currentTimeMillis - lastEnsureIndexes) < Const.HOUR))
				ensureIndexes = false;

			DbAndConfigAccessor.syncOperations(ensureIndexes);
			if (ensureIndexes) {
				// Updated only after syncOperations returns, so a failed run with indexes is
				// retried on the next loop.
				lastEnsureIndexes = currentTimeMillis;
			}			
			adaptStatData(false);
		}
		catch (RuntimeException e)
		{
			// The failure is counted in the statistics before rethrowing, so the exception still
			// reaches runLoop.
			adaptStatData(true);
			throw e;
		}
		return -1;
	}
}
