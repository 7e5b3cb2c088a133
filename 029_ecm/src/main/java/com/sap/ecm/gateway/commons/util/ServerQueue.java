package com.sap.ecm.gateway.commons.util;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

/**
 * <p>
 * Stores a sequence of servers in the order of reporting,
 * the latest report appearing last, and thus allowing reconstructing
 * of this order for an arbitrary subset of servers.
 * </p>
 * 
 * <p>
 * If the same server is re-reported, it moves to the end of the
 * sequence.
 * </p>
 *
 */
public class ServerQueue {

	private String entityLabel;    
	/**
	 * Three parallel lists: index i in each belongs to the same server, and every change must
	 * update all three.
	 */
	private LinkedList<String> servers = new LinkedList<String>();
	private LinkedList<Long> timestamps = new LinkedList<Long>();
	private LinkedList<Exception> problems = new LinkedList<Exception>();
	private Timer timer;
	
	public ServerQueue(Timer timer)
	{
	    this("server", timer);
	}
	
	public ServerQueue(String entityLabel, Timer timer)
	{
	    this.entityLabel = entityLabel;
	    this.timer = timer;
	}

	/**
	 * <p>
	 * Report a server that has had a certain exception.
	 * </p>
	 * 
	 * <p>
	 * Problem may be <code>null</code>, but appears to
	 * be more interesting for logging purposes if some
	 * meaningful exception is specified.
	 * </p>
	 * 
	 * @param server
	 * @param problem
	 * 
	 */
	public void report(String server, Exception problem) {
		if (problem == null) {
            problem = new Exception("<No problem specified>");
        }
		// Removal comes before adding, so a server reported again moves to the end with a new
		// timestamp and problem.
		remove(server);
		add(server, problem);
	}

	// Removes server from the queue
	// (This method has no effect if it is not in the queue)
	private void remove(String server) {
		if (servers.contains(server)) {
			int index = servers.indexOf(server);            
            servers.remove(index);
			timestamps.remove(index);
			problems.remove(index);
		}
	}

	// Adds server to the queue
	// (This method is only called after it has been checked
	//  that the server is not already in the queue.)
	private void add(String server, Exception problem) {
		servers.add(server);
		// Timestamps are milliseconds from the timer; the oldest is always at the head because
		// entries are added at the end.
		timestamps.add(timer.currentTime());
		problems.add(problem);
	}

	/**
	 * <p>
	 * Removes the now least recently reported server from the queue
	 * and returns it.
	 * </p>
	 * 
	 * <p>
	 * If there are no servers added to or left in the queue, this method
	 * returns <code>null</code>.
	 * </p>
	 */
	public String removeLeastRecentlyReportedServer() {		
		if (!isEmptyRaw()) {  
		    return remove();
		} else {
			return null;
		}
	}
	
	// Is the queue of servers empty (regardless of time outs)?
	private boolean isEmptyRaw() {
		return servers.isEmpty();
	}

	// Removes next server from the queue
	// (This method should only be called
	//  if !isEmptyRaw().)
	private String remove() {
		String result = servers.remove();
		timestamps.remove();
		problems.remove();
		return result;
	}

	/**
	 * <p>
	 * Returns all servers that have been added to the sequence and
	 * are not returned by the <code>removeLeastRecentlyReportedServer</code> 
	 * at the time of the call.
	 * </p> 
	 */
	public Collection<String> servers() {
		// The live internal list is returned; changes by callers bypass the parallel lists.
		return servers;
	}

	/**
	 * <p>
	 * Returns the servers in the queue, the least recently
	 * reported server first.
	 * </p>
	 * 
	 * <p>
	 * The servers are based on a refreshed state of the queue.
	 * This means that no servers are included that should be
	 * considered as having timed out.
	 * </p>
	 */
	public Queue<String> serversRefreshed() {
		removeTimedOutServers();
		return servers;
	}
	
	/**
	 * <p>
	 * Removes the now least recently reported server, but only if it has timed out.
	 * </p>
	 * 
	 * <p>
	 * If there are only servers that have not timed out yet or if the queue is empty,
	 * this method returns <code>null</code>.
	 * </p>
	 */
	public String removeTimedOutServer() {
		// Only the head is checked: times rise from head to tail, so if it has not timed out, none
		// have.
		if (!isEmptyRaw() && timer.timedOut(timestamps.peek())) { 
		    return remove();
		} else {           
			return null;
		}
	}
	
	/**
	 * <p>
	 * Removes the servers that have already timed out.
	 * </p>
	 */
	public void removeTimedOutServers() {
		// Stops at the first entry not yet timed out, for the same reason.
		while (!isEmptyRaw() && timer.timedOut(timestamps.peek())) {
            remove();
        }
	}
	
	/**
	 * <p>
	 * Returns the problem reported for a server.
	 * </p>
	 * 
	 * <p>
	 * If the server is not in the activity queue, returns <code>null</code>.
	 * </p>
	 */
	public String problem(String server) {
		// Scans the list in linear time.
		if (servers.contains(server)) {
			int index = servers.indexOf(server);
			StringBuilder result = new StringBuilder();
			result.append(problems.get(index).getMessage());
			result.append(" (");
			result.append(new Date(timestamps.get(index)).toString());
			result.append(")");
			return result.toString();
		} else {
            return null;
        }
	}
	
	/**
	 * <p>
	 * Returns a summary for all servers reported, listing for
	 * each the cause of the (most recent) report.
	 * </p>
	 */
	public String summary() {
		StringBuilder result = new StringBuilder();          
        		
		// servers are ordered from oldest to newest
		// Here we are listing them from
		// newest to oldest
		for (int i = servers.size() -1; i >= 0; i--) {
			result.append(entityLabel + " '");
			result.append(servers.get(i));
			result.append("': ");
			result.append(problems.get(i).getMessage());
			result.append(" (");
			result.append(new Date(timestamps.get(i)).toString());
			result.append(")");
			if(i > 0) {
                result.append(", ");
            }
		}
		
		return result.toString();
	}
	
	/**
	 * <p>
	 * Indicates whether any servers have been reported
	 * that have not been removed from the queue by  
	 * subsequent invocations of <code>removeLeastRecentlyReportedServer</code>.
	 * </p>
	 * 
	 * <p>
	 * In opposite to <code>isEmptyRefreshed</code>, servers that
	 * have timed out do not affect the result of this method.
	 * </p>
	 * 
	 * <p>
	 * This method is exactly equivalent to calling
	 * <code>servers().isEmpty()</code>, but its use is recommended for
	 * readability of code.
	 * </p>
	 * 
	 * @return <code>true</code> if no servers have been reported; <code>false</code>
	 *         if at least one server is in the queue  
	 */
	public boolean isEmpty() {
		return servers().isEmpty();
	}
	
	/**
	 * <p>
	 * Indicates whether all servers that have been reported
	 * are either removed from the queue by subsequent invocations of 
	 * <code>removeLeastRecentlyReportedServer</code> or have timed out.
	 * </p>
	 * 
	 * <p>
	 * In opposite to <code>isEmptyRaw</code>, servers are considered
	 * timed out and therefore removed from the queue during the process
	 * of calling this method.
	 * </p>
	 * 
	 * <p>
	 * This method is exactly equivalent to calling
	 * <code>serversRefreshed().isEmpty()</code>, but its use is
	 * recommended for readability of code.
	 * </p>
	 * 
	 * @return <code>true</code> if no servers have been reported or all servers
	 *         reported have already timed out; <code>false</code>
	 *         if at least one server remains in the queue that has 
	 *         not yet timed out 
	 */
	public boolean isEmptyRefreshed() {
		return serversRefreshed().isEmpty();
	}	
	
	/**
	 * Timer from which the <code>ServerQueue</code>
	 * can be dependent in terms of timeouts.
	 * Can be overridden for testing purposes.
	 */
	public static class Timer {
        private long timeOut;
		
		public Timer(long timeOut) {
			this.timeOut = timeOut;
		}
		
		/**
		 * currentTime is stamped when storing and instantaneousTime is read when checking, so a
		 * test can override each one alone.
		 */
		protected long currentTime() {
			return instantaneousTime();
		}
		
		protected long instantaneousTime() {
			return System.currentTimeMillis();
		}
		
		public boolean timedOut(long timestamp) {
			// A timeOut of 0 makes every entry time out right away; a huge value can overflow the
			// sum and it wraps negative.
			if (instantaneousTime() >= timestamp + timeOut) {
                return true;
            } else {
                return false;
            }
		}
	}
}
