/*
 * Provides a lock over named tasks built on MongoDbTaskBlockingHelper: block acquires, reblock
 * renews, unblock releases and removeLongTimedOutBlocks clears stale records. Each operation first
 * reads the stored block, checks ownership or timeout, then writes. Because updates and removals
 * match the full block as read, a change made in between by another caller makes the write miss
 * that document. Failures surface as the two checked exceptions declared at the end.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class MongoDbTaskBlockingManager {

	private static Logger logger = Logger.getLogger(MongoDbTaskBlockingManager.class);

	/**
	 * If no block exists, a new one is inserted. If the stored block belongs to the same owner or
	 * has timed out, it is replaced with a new block for this owner. Otherwise, with "A" holding
	 * the task and "B" calling, AlreadyBlockedException is thrown.
	 */
	public static TaskBlock block(TaskBlockNamespace namespace, String task,
			String owner, EcmContext context) throws AlreadyBlockedException {
		TaskBlock oldBlock = MongoDbTaskBlockingHelper.readBlock(namespace, task, context);

		if (oldBlock == null) {
			TaskBlock newBlock = TaskBlock.createNewBlock(namespace, task, owner);
			MongoDbTaskBlockingHelper.insertBlock(newBlock, context);
			return newBlock;			
		} else {
			if (oldBlock.getOwner().equals(owner) || oldBlock.hasTimedOut()) {
				logIfNoLongerValid(oldBlock, context);
				TaskBlock newBlock = TaskBlock.createNewBlock(namespace, task, owner);
				MongoDbTaskBlockingHelper.updateBlock(oldBlock, newBlock, context);
				return newBlock;				
			} else {
				throw new AlreadyBlockedException(namespace, task);
			}
		}		
	}

	/**
	 * The fresh exception is only created to record the call stack in the warning; the operation
	 * goes on.
	 */
	private static void logIfNoLongerValid(TaskBlock block, EcmContext context) {
		if (block.isNoLongerValid()) {
			CmisRuntimeException stack = new CmisRuntimeException();
			Tracer.logWarning(logger, 
				new StringBuilder("Block no longer valid: ").append(block).toString(), 
				stack, context);
		}
	}

	/**
	 * Writes to the database only when needsUpdate says so, then copies the renewed block into the
	 * caller's instance.
	 */
	public static void reblock(TaskBlock taskBlock, EcmContext context) throws NoSuchBlockException, AlreadyBlockedException {
		if (taskBlock.needsUpdate()) {
			TaskBlock newTaskBlock = reblock(taskBlock.getNamespace(), taskBlock.getTask(), taskBlock.getOwner(), context);
			taskBlock.uppdateWith(newTaskBlock);
		}
	}	
	
	
	/**
	 * Only the owner can renew, and timeout is not checked here. An owner whose block has gone
	 * stale can still renew it, with a warning, as long as no one else has taken it over.
	 */
	public static TaskBlock reblock(TaskBlockNamespace namespace, String task,
			String owner, EcmContext context) throws NoSuchBlockException, AlreadyBlockedException {
		TaskBlock oldBlock = MongoDbTaskBlockingHelper.readBlock(namespace, task, context);
		if (oldBlock == null) {
			throw new NoSuchBlockException(namespace, task);
		}
		if (!oldBlock.hasOwner(owner)) {
			throw new AlreadyBlockedException(namespace, task);
		}
		logIfNoLongerValid(oldBlock, context);
		// The block written is derived from the stored block, not from the caller's copy.
		TaskBlock newBlock = TaskBlock.createUpdatedBlock(oldBlock);
		MongoDbTaskBlockingHelper.updateBlock(oldBlock, newBlock, context);
		return newBlock;
	}

	/**
	 * Only namespace, task and owner are taken from the argument; the block actually removed is
	 * the one read from the database.
	 */
	public static void unblock(TaskBlock block, EcmContext context) throws NoSuchBlockException, AlreadyBlockedException {
		unblock(block.getNamespace(), block.getTask(), block.getOwner(),
				context);
	}

	/**
	 * Applies the same existence and ownership checks as reblock before removing.
	 */
	public static void unblock(TaskBlockNamespace namespace, String task,
			String owner, EcmContext context) throws NoSuchBlockException, AlreadyBlockedException{
		TaskBlock block = MongoDbTaskBlockingHelper.readBlock(namespace, task, context);
		if (block == null) {
			throw new NoSuchBlockException(namespace, task);
		}		
		if (!block.hasOwner(owner)) {
			throw new AlreadyBlockedException(namespace, task);
		}
		logIfNoLongerValid(block, context);
		MongoDbTaskBlockingHelper.removeBlock(block, context);
	}


	/**
	 * Removes every block past the one-day margin whatever its owner, logging any that are no
	 * longer valid.
	 */
	public static void removeLongTimedOutBlocks(EcmContext context) {
		List<TaskBlock> blocks = MongoDbTaskBlockingHelper.getLongTimedOutBlocks(context);
		for (TaskBlock block: blocks) {
			logIfNoLongerValid(block, context);
			MongoDbTaskBlockingHelper.removeBlock(block, context);
		}
	}	
	
	public static void removeAllBlocksForTest(EcmContext context) {
		MongoDbTaskBlockingHelper.removeAllBlocksForTest(context);		
	}


	public static TaskBlock getBlock(TaskBlockNamespace namespace, String task, EcmContext context) {
		return MongoDbTaskBlockingHelper.readBlock(namespace, task, context);
	}

	public static List<TaskBlock> getBlocks(TaskBlockNamespace namespace, EcmContext context) {
		return MongoDbTaskBlockingHelper.getBlocks(namespace, context);		
	}
	
	/**
	 * The message names the task first and then the namespace.
	 */
	public static class NoSuchBlockException extends Exception {
		private static final long serialVersionUID = 1L;

		public NoSuchBlockException(TaskBlockNamespace namespace, String task) {
			super(String.format("There is no block for task %s of namespace %s. ", task, namespace.name()));
		}
	}
	
	public static class AlreadyBlockedException extends Exception {
		private static final long serialVersionUID = 1L;

		public AlreadyBlockedException(TaskBlockNamespace namespace, String task) {
			super(String.format("Task %s of namespace %s is already blocked. ", task, namespace.name()));
		}
	}
	
}
