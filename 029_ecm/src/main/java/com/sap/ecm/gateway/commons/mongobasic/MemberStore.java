/*
 * Holds one process-wide list of Member objects behind a read-write lock: setMember swaps the
 * whole list reference under the write lock, and getMember returns that same list under the read
 * lock.
 */
package com.sap.ecm.gateway.commons.mongobasic;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MemberStore {
	private static final ReentrantReadWriteLock lockMember = new ReentrantReadWriteLock();
	private static List<Member> member = new LinkedList<Member>();

	public static List<Member> getMember() {
		lockMember.readLock().lock();
		try {
			return member;
		} finally {
			lockMember.readLock().unlock();
		}
	}

	public static void setMember(List<Member> member) {
		lockMember.writeLock().lock();
		try {
			MemberStore.member = member;
		} finally {
			lockMember.writeLock().unlock();
		}
	}

}
