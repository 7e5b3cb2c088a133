/*
 * Runs operating-system commands and parses their text output to report how many CPUs the machine
 * has and how much CPU a named process uses. Every query goes through executeCommand, which starts
 * the process and collects its standard output as a list of lines. getNumOfCpus reads lscpu
 * output, and the CPU-usage methods read a single batch-mode snapshot taken with top. When info
 * logging is enabled, the raw output is logged through Tracer before it is parsed.
 */
package com.sap.ecm.gateway.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class EcmUtilsCommands {
	private static Logger logger = Logger.getLogger(EcmUtilsCommands.class);

	private static final String CPU = "%CPU";
	private static final String CPU_S = "CPU(s):";
	
	/**
	 * Scans the lscpu lines for the first one starting with "CPU(s):" and parses the rest as an
	 * integer, so "CPU(s):   8" gives 8. A non-numeric value throws NumberFormatException. A value
	 * of zero or less, or no such line at all, throws CmisRuntimeException.
	 */
	public static int getNumOfCpus() throws IOException  {
		List<String> result = executeCommand("lscpu");
		if (logger.isInfoEnabled()) {
			logInfoStringList("Command lscpu: ", result);
		}
		
		for (String next: result) {
			if (next.startsWith(CPU_S)) {
				String cpuString = next.substring(CPU_S.length()).trim();
				int numOfCpus = Integer.parseInt(cpuString);
				
				if (numOfCpus <= 0) {
					throw new CmisRuntimeException("no cpus available");
				}
				
				return numOfCpus;
			}
		}
		
		throw new CmisRuntimeException("number of cpus could not be determined");
	}
	
	public static int getCpuUsageOfProcess(String processName) throws IOException {
		return getCpuUsageOfProcess(processName, null);
	}
	
	/**
	 * Adds up the integer part of the %CPU column for every top line that contains processName,
	 * and also contains processOwner when that is not null. For example, two matching lines
	 * showing 12.5 and 3.9 give 12 + 3 = 15. Returns 0 when no line matches.
	 */
	public static int getCpuUsageOfProcess(String processName, String processOwner) throws IOException {
		List<String> result = getResultOfTopCommand();
		if (logger.isInfoEnabled()) {
			logInfoStringList("ResultOfTopCommand: ", result);
		}
		
		int percentage = 0;
		boolean found = false;
		boolean isEmptyBefore = false;
		int startIndex = 0;
		
		for (String next: result) {
			if (next.isEmpty()) {
				isEmptyBefore = true;
			} else if (isEmptyBefore) {
				// the first line after an empty line is the header of the process table
				isEmptyBefore = false;
				startIndex = next.indexOf(CPU);
			}
			
			// Lines before the process-table header are skipped, and so are all lines of a table
			// whose %CPU column does not start after position 0.
			if (startIndex <= 0) {
				continue;
			}
			
			if (next.contains(processName) && (processOwner == null || next.contains(processOwner))) {
				found = true;
				// Slices from one character before "%CPU" to the end of that header word, five
				// characters in all, to catch values right-aligned under the header. A blank or
				// non-numeric slice throws NumberFormatException.
				String cpuString = next.substring(startIndex - 1, startIndex + CPU.length());
				float f = Float.parseFloat(cpuString.trim());
				percentage += new Float(f).intValue();
			}
		}
		
		if (! found && logger.isInfoEnabled()) {
			// process probably not running
			logInfo("process " + processName + " not running");
		}
		
		return percentage;
	}
	
	/**
	 * Reads the process's standard output in the platform default charset until end of stream and
	 * returns the lines in order. The reader is closed even when reading fails.
	 */
	public static List<String> executeCommand(String... command) throws IOException {
		List<String> output = new LinkedList<String>();
		ProcessBuilder builder = new ProcessBuilder(command);
        Process proc = builder.start();
        BufferedReader reader = null;
        try {
        	reader = new BufferedReader(new InputStreamReader(proc.getInputStream(), Charset.defaultCharset()));
	        String line;
	        while ((line = reader.readLine()) != null) {
	          output.add(line);
	        }
        } finally {
        	if (reader != null) {
	        	reader.close();
        	}
        }
        
        return output;
	}

	private static List<String> getResultOfTopCommand() throws IOException  {
		List<String> output = executeCommand("top", "-b", "-n", "1");
		return output;
	}

	private static void logInfoStringList(String message, List<String> info) {
		StringBuffer buffer = new StringBuffer();
		for (String next : info) {
			buffer.append(next + "\n");
		}
		
		logInfo(message + buffer.toString());
	}

	private static void logInfo(String message) {
		Tracer.logInfo(logger, message);
	}
}
