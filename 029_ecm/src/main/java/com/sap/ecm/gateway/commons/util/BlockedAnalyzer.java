/*
 * Coordinates writers with the blocking of content databases, keyed by repository id and database
 * uuid. Writers call enter before and leave after their work, raising and lowering a per-key
 * count; tryToBlock marks a key as blocked so new enters fail, then waits for the count to drain.
 * Every read and change of the shared set and map in this class happens inside syncObject, and the
 * single instance is BLOCKED_ANALYSER.
 */
package com.sap.ecm.gateway.commons.util;

import com.mongodb.DBCollection;
import com.sap.ecm.gateway.clustergrouprepo.transport.ClusterGroupRepoTransportBlockControl;
import com.sap.ecm.gateway.commons.exceptions.BlockedDbException;
import com.sap.ecm.gateway.commons.mongobasic.ConstDbsAndCollections;
import com.sap.ecm.gateway.commons.mongobasic.MixedDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class BlockedAnalyzer {
   private static Logger logger = Logger.getLogger(BlockedAnalyzer.class);

   
   /**
    * Keys are the content database name without its dbc_ prefix, so a block meets writers only
    * when that remainder equals their repositoryId_uuid key.
    */
   HashSet<String> blocked = new HashSet<String>();
   /**
    * A key is present only while its count is at least one, so containsKey means active writers.
    */
   HashMap<String,Integer> currentWriter = new HashMap<String, Integer>();
   Object syncObject = new Object(); 
   
   public static final BlockedAnalyzer BLOCKED_ANALYSER = new BlockedAnalyzer();
   
   protected BlockedAnalyzer(){
      
   }
   
   /**
    * System database collections are not counted; passing a repository id together with one is
    * treated as an error.
    */
   public void enter(String repositoryId, DBCollection coll, String uuidForCollections, EcmContext context){
      if(ConstDbsAndCollections.isSystemDbCollection(coll)){
         if(repositoryId != null){
            throw Tracer.createCmisRuntimeException("error", repositoryId, context, null, logger);
         }
         return;
      }
      enterNoSystemDbCollection(repositoryId, coll.getDB().getName(), uuidForCollections, context);
   }

   /**
    * Checks the repository-wide block before the per-database block and only then counts the
    * writer, so a rejected enter leaves the count untouched and must not be followed by leave.
    */
   public void enterNoSystemDbCollection(String repositoryId, String dbName, String uuidForCollections, EcmContext context){
      if(repositoryId == null){
         throw Tracer.createCmisRuntimeException("repository is null", repositoryId, context, null, logger);
      }
      ClusterGroupRepoTransportBlockControl.throwExceptionIfRepoBlockedForChanges(repositoryId);
      String uuid = MixedDbHelper.checkDbName(dbName, uuidForCollections);
      String key = repositoryId + "_" + uuid;
      synchronized(syncObject){
         if(blocked.contains(key)){
            throw new BlockedDbException("Repository " + repositoryId + " is blocked for uuid " + uuid);
         }
         Integer writerEntry = currentWriter.remove(key);
         if(writerEntry == null){
            currentWriter.put(key, 1);
         }else{
            currentWriter.put(key, writerEntry + 1);
         }
      }
   }

   public void leave(String repositoryId, DBCollection coll, String uuidForCollections, EcmContext context){
      if(ConstDbsAndCollections.isSystemDbCollection(coll)){
         if(repositoryId != null){
            throw Tracer.createCmisRuntimeException("error", repositoryId, context, null, logger);
         }
         return;
      }
      leaveNoSystemDbCollection(repositoryId, coll.getDB().getName(), uuidForCollections, context);
   }

   /**
    * A leave without a matching enter throws; a count of 1 is removed rather than stored as 0,
    * which keeps containsKey meaningful.
    */
   public void leaveNoSystemDbCollection(String repositoryId, String dbName, String uuidForCollections, EcmContext context){
      if(repositoryId == null){
         throw Tracer.createCmisRuntimeException("repository is null", repositoryId, context, null, logger);
      }
      String uuid = MixedDbHelper.checkDbName(dbName, uuidForCollections);
      String key = repositoryId + "_" + uuid;
      synchronized(syncObject){
         Integer writerEntry = currentWriter.remove(key);
         if(writerEntry == null){
            throw Tracer.createCmisRuntimeException("writer entry is null", repositoryId, context, null, logger);
         }
         if(writerEntry > 1){
            currentWriter.put(key, writerEntry - 1);
         }
      }
   }

   /**
    * Blocks first so no new writer can enter, then polls up to timeout times for existing writers
    * to leave, lifting the block and returning false if they never do. Example: timeout 3 with a
    * writer that never leaves checks three times, calling EcmUtils.sleep(1000) after each, then
    * returns false; timeout 0 returns false without checking.
    */
   public boolean tryToBlock(String contentDbName, int timeout){
      if(!EcmUtils.isContentDbName(contentDbName)){
         throw Tracer.createCmisRuntimeException("no content db name: " + contentDbName, null, null, null, logger);
      }
      String key = getKey(contentDbName);
      synchronized(syncObject){
         // A repeated call returns true once writers have drained, but throws while writers are
         // still counted.
         if(blocked.contains(key)){
            if(currentWriter.containsKey(key)){
               throw new BlockedDbException("data base already tried to be blocked: " + contentDbName);
            }
            return true;
         }
         blocked.add(key);   
      }
      while(timeout > 0){
         synchronized(syncObject){
            if(!currentWriter.containsKey(key)){
               return true;
            }
         }
         timeout--;
         EcmUtils.sleep(1000);
      }
      synchronized(syncObject){
         blocked.remove(key);   
      }
      return false;
   }
   
   public boolean unBlock(String contentDbName){
      if(!EcmUtils.isContentDbName(contentDbName)){
         throw Tracer.createCmisRuntimeException("no content db name: " + contentDbName, null, null, null, logger);
      }
      String key = getKey(contentDbName);
      synchronized(syncObject){
         return blocked.remove(key);   
      }
   }

   /**
    * Example: "dbc_abc" gives "abc"; writeBlockList adds the prefix back.
    */
   private String getKey(String contentDbName) {
      return contentDbName.substring("dbc_".length());
   }

   public void unBlockAll(){
      synchronized(syncObject){
         blocked.clear();
      }
   }
   
   /**
    * Returns false while a block still waits for writers to drain, so true means blocked and idle.
    */
   public boolean isBlocked(String contentDbName){
      if(!EcmUtils.isContentDbName(contentDbName)){
         throw Tracer.createCmisRuntimeException("no content db name: " + contentDbName, null, null, null, logger);
      }
      String key = getKey(contentDbName);
      synchronized(syncObject){
         return  blocked.contains(key)&& !currentWriter.containsKey(key);
      }
   }

   /**
    * Copies under the lock and builds the prefixed names outside it, returning a snapshot.
    */
   public List<String> writeBlockList(){
      List<String> tmpList = new ArrayList<String>();
      synchronized(syncObject){
         tmpList.addAll(blocked);
      }
      List<String> result = new ArrayList<String>();
      for(String next : tmpList){
         result.add("dbc_" + next);
      }
      return result;
   }
   
}
