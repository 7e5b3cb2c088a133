package com.sap.ecm.gateway.data.baseobjects;

import com.sap.ecm.gateway.commons.util.EcmPair;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class NonRecursiveObjectDataTreeTraverser {

	private static Logger logger = Logger.getLogger(NonRecursiveObjectDataTreeTraverser.class);

	
	/**
	 * Traverses a tree non recursive style
	 * @param operator
	 * @param repositoryId
	 * @param folderId
	 */
	public static void doForTree(ObjectDataMongoTreeOperator operator, String repositoryId, String folderId){
		ObjectDataMongo rootFolder = operator.getRootOfTree(repositoryId, folderId);
		doForTree(operator, repositoryId, rootFolder);
	}
	
	/**
	 * Walks the folder tree depth first with an explicit stack, operating on each folder only
	 * after all of its subfolders, so deep trees cannot overflow the call stack.
	 */
	public static void doForTree(ObjectDataMongoTreeOperator operator, String repositoryId, ObjectDataMongo rootFolder){
		
		// each entry of the list corresponds to one level in the folder tree.
		LinkedList<EcmPair<LinkedList<ObjectDataMongo>, Object>> folderTreeAndInfo = new LinkedList<EcmPair<LinkedList<ObjectDataMongo>,Object>>();
		
		LinkedList<ObjectDataMongo> initialList = new LinkedList<ObjectDataMongo>();
		initialList.add(rootFolder);
		folderTreeAndInfo.add(new EcmPair<LinkedList<ObjectDataMongo>, Object>(initialList, null));
		
		// store all objects predecessor for cycle detection
		HashSet<String> predecessorSet= new HashSet<String>();
		
		boolean stop=false;
		while(!stop){
			// The last stack entry is the deepest level; its second value is the info aggregated
			// so far for that level.
			EcmPair<LinkedList<ObjectDataMongo>, Object> lastFolderInfoLevel = folderTreeAndInfo.getLast();
			LinkedList<ObjectDataMongo> lastFolderLevel = lastFolderInfoLevel.getFirst();
			Object lastFolderLevelInfo = lastFolderInfoLevel.getSecond();
			// if we have no child folders in the current level
			if (lastFolderLevel.isEmpty()){
				// we go one level up
				folderTreeAndInfo.removeLast();
				// are we done?
				if(folderTreeAndInfo.isEmpty()){
					stop = true;
					continue;
				}
				// we will still operate on the folders in the next level, but the current level
				// operates on the next level, this means we need to operate on the last info level.
				EcmPair<LinkedList<ObjectDataMongo>, Object> currentFolderInfoLevel = folderTreeAndInfo.getLast();
				LinkedList<ObjectDataMongo> currentFolderLevel = currentFolderInfoLevel.getFirst();
				Object currentFolderLevelInfo = currentFolderInfoLevel.getSecond();
				
				// we operate on the last folder of currentFolderLevel, removing it from the level
				ObjectDataMongo folderToOperate = currentFolderLevel.removeLast(); 
				// The folder leaves the current path here, so a later sibling branch may reach it
				// again without being reported as a cycle.
				predecessorSet.remove(folderToOperate.getId());
				// The parent level's info is passed along with the finished child level's info so
				// the operator can merge them.
				Object newFolderLevelObject = operator.operateFolder(repositoryId, folderToOperate, currentFolderLevelInfo, lastFolderLevelInfo);
				
				// store the new value for currentFolderLevel
				currentFolderInfoLevel.setSecond(newFolderLevelObject);
				
				continue;
			}
			// There exist child folders in the current level
			// We pick up the last to go one level deeper
			ObjectDataMongo lastFolder = lastFolderLevel.getLast();
			predecessorSet.add(lastFolder.getId());
			
			LinkedList<ObjectDataMongo> nextLevelFolderList = new LinkedList<ObjectDataMongo>();

			// The current stack size is passed as the depth; the root's children are fetched at
			// depth 1.
			List<ObjectDataMongo> children = operator.getChildren(repositoryId, lastFolder, folderTreeAndInfo.size());
			for (ObjectDataMongo nextChild :  children ){
				
				if (nextChild.isDocument()){ 
					// we operate on this child and aggregate the document information into lastFolderLevelInfo
					Object newFolderLevelObject = operator.operateDocument(repositoryId, nextChild, lastFolderLevelInfo);
					lastFolderInfoLevel.setSecond(newFolderLevelObject);
				}
				else if(nextChild.isFolder()) {
					// A folder already on the current path means the tree loops back on itself.
					if(predecessorSet.contains(nextChild.getId())){
						// cycle detection
						LinkedList<String> currentPath = collectCurrentPath(folderTreeAndInfo, nextChild);
				    	throw Tracer.createCmisRuntimeException("Cycle found: " + currentPath.toString(),
				    			repositoryId, operator.getContext(), null, logger);
					}
					nextLevelFolderList.addLast(nextChild);
				}
			}
			
			// the next level in the tree has been collected, now we put it on the stack
			folderTreeAndInfo.add(new EcmPair<LinkedList<ObjectDataMongo>, Object>(nextLevelFolderList,null));
		}
	}
	
	
	private static LinkedList<String> collectCurrentPath(
			LinkedList<EcmPair<LinkedList<ObjectDataMongo>, Object>> folderTreeAndInfo, ObjectDataMongo nextChild) {
		LinkedList<String> currentPath = new LinkedList<String>();
		for(EcmPair<LinkedList<ObjectDataMongo>,Object> nextFolderTreeAndInfo: folderTreeAndInfo){
			// The last folder of each level is the one on the current path, giving root to deepest
			// folder, then the repeated child.
			currentPath.addLast(nextFolderTreeAndInfo.getFirst().getLast().getId());
		}
		currentPath.addLast(nextChild.getId());
		return currentPath;
	}

}
