/*
 * The static start method turns account specs into one thread per account and thread slot, checks
 * their combined rate against the configured CPU budget, and starts them only if the check passes.
 * Each thread paces fixed 50,000-byte reads by sleeping, then routes them through
 * ResourceControlInputStream and EcmResourceControlReadContent. All threads share a static stop
 * flag and a static list; stopSimulation sets the flag, waits for every thread and clears the
 * list.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commands.EcmCommandInterpreter;
import com.sap.ecm.gateway.commons.util.EcmUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.bson.types.ObjectId;

/**
 * This class generates read-traffic for testing purpose.
 */
public class ReadSimulator extends Thread {

	private String					 account = null;
	private long 					 bytesPerMilli = 0l;
	/**
	 * Shared by every simulator thread, and volatile so that a stop request is seen by all run
	 * loops.
	 */
	private static volatile boolean	 isStop = false;
	private EcmCommandInterpreter	 intr = null;
	/**
	 * Holds the started threads so stopSimulation can join them. start and stopSimulation change
	 * it without synchronization.
	 */
	private static ArrayList<ReadSimulator>	simulatorList = new ArrayList<ReadSimulator>();


	/**
	 * Example: spec "acc/2/3/100" creates threads for acc0 and acc1, three each, so
	 * maximalThroughput is 600. With a rate of 100 and 4 cores, the 50% figure is 100*50*4=20000
	 * and the limit is 40000. isStop is reset first so that an earlier stop does not end the new
	 * threads. A spec with fewer than four parts, or with non-numeric counts, throws before any
	 * thread is created.
	 */
	public static void start(List<String> accSpecList, long numOfCores, long bytesPerMilliForCoreUsagePercentage,
			EcmCommandInterpreter intr) {

		isStop = false;
		CpuUsageConnector.setBytesPerMilliForCoreUsagePercentage(bytesPerMilliForCoreUsagePercentage);
		CpuUsageConnector.setNumOfCores(numOfCores);

		long maximalThroughput = 0l;
		ArrayList<ReadSimulator> newSimulators = new ArrayList<ReadSimulator>();

		for (String next : accSpecList) {

			// format: accountPrefix/numOfAccounts/numOfThreadsPerAccount/bytesPerMilliPerThread

			String[] split = next.split("/");

			String accountPrefix = split[0];

			long numOfAccounts = new Long(split[1]).longValue();

			long numOfThreadsPerAccount = new Long(split[2]).longValue();

			long bytesPerMilliPerThread = new Long(split[3]).longValue();

			for(int i = 0; i < numOfAccounts; i++) {

				String account = accountPrefix + i;
				for(int j = 0; j < numOfThreadsPerAccount; j++) {
					ReadSimulator nextSimulator = new ReadSimulator(account, bytesPerMilliPerThread, intr);
					newSimulators.add(nextSimulator);
					maximalThroughput += bytesPerMilliPerThread;
				}
			}
		}

		// check if throughput for 50% cpu-usage is much higher: ( control test )
		long thoughputForCpuUsage50 = bytesPerMilliForCoreUsagePercentage * 50l * numOfCores;

		// Checked before any thread is started, so a rejected spec starts no threads. The
		// simulators that were created are not added to simulatorList.
		if( maximalThroughput > 2l*thoughputForCpuUsage50 ) {
			throw new CmisRuntimeException("maximalThroughput " + maximalThroughput + " is too high - maximum is " + (2l*thoughputForCpuUsage50)  );
		}
		intr.println("ReadSimulator - maximalThroughput=" + maximalThroughput + " - thoughputForCpuUsage50=" + thoughputForCpuUsage50 );

		simulatorList.addAll(newSimulators);
		for(ReadSimulator nextSimulator : newSimulators) {
			nextSimulator.start();
		}

	}

	public ReadSimulator(String account, long bytesPerMilliPerThread, EcmCommandInterpreter intr) {
		this.account = account;
		this.bytesPerMilli = bytesPerMilliPerThread;
		this.intr = intr;
	}


	@Override
	public void run() {
		int counter = 0;
		String id = ObjectId.get().toString();


		while(!isStop) {

			long nextBytes = 50000;
			// Milliseconds needed to move 50,000 bytes at this thread's rate. At 30000 bytes per
			// ms this gives about 1.667, which splits into 1 ms and about 666,667 ns.
			Double sleep =  (double) nextBytes / (double) bytesPerMilli;

			long sleepMillis = sleep.longValue();
			Double sleepNanos = (sleep - sleepMillis) *1000000.0;

			// Only a message is printed; the sleep and read still run.
			if( sleepMillis <= 0 && sleepNanos <= 0.0 ) {
				intr.println(" ******* Error ReadSimulator: sleep too low ***** ");
			}

			EcmUtils.sleep(sleepMillis, sleepNanos.intValue());

			counter++;

			// Every iteration registers a read under the current id. counter is incremented before
			// the check, so the id is released and replaced after every eleventh read.
			ResourceControlInputStream.enterRead(account, id);
			EcmResourceControlReadContent.delayReads(account, nextBytes, true, intr);

			if( counter > 10 ) {
				counter = 0;
				ResourceControlInputStream.relelaseRead(account, id);
				id = ObjectId.get().toString();
			}
		}
	}

	/**
	 * Each join waits until that thread sees the flag and leaves its loop. If waiting is
	 * interrupted, the CmisRuntimeException leaves the list uncleared.
	 */
	static public void stopSimulation() {
		isStop = true;
		for(ReadSimulator readSimulator : simulatorList) {
			try {
				readSimulator.join();
			} catch (InterruptedException e) {
				throw new CmisRuntimeException(e.getMessage(), e);
			}
		}
		simulatorList.clear();
	}

}
