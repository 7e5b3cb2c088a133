/*
 * Hands out one shared object per id to synchronize on, with a usage count so the map entry lives
 * only while someone holds it; each getSyncObject call must be paired with a releaseSyncObject for
 * the same id, and all map access goes through the SYNC_OBJECT monitor.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.HashMap;

public class BlockPreventer {

   public static class SyncObject {
      /**
       * Starts at one because the call that creates the object is its first holder.
       */
      int counter = 1;

      public boolean isEmpty() {
         if (counter < 1) {
            return true;
         } else {
            return false;
         }
      }

      private void increment() {
         counter++;
      }

      private void decrement() {
         counter--;
      }
   }

   /**
    * access only in synchronized block
    */
   private static HashMap<String, SyncObject> folderIdSyncObjectMap = new HashMap<String, SyncObject>();
   private static final Object SYNC_OBJECT = new Object();

   /**
    * returns the sync object for the id, creating it or incrementing its usage counter
    */
   public static SyncObject getSyncObject(String id) {
      synchronized (SYNC_OBJECT) {
         SyncObject syncObject = folderIdSyncObjectMap.get(id);
         if (syncObject == null) {
            syncObject = new SyncObject();
            folderIdSyncObjectMap.put(id, syncObject);
         } else {
            syncObject.increment();
         }
         return syncObject;
      }
   }

   /**
    * Unknown ids are ignored; after two gets and two releases the count reaches zero and the entry
    * is removed, so the next get creates a fresh object.
    */
   public static void releaseSyncObject(String folderId) {
      synchronized (SYNC_OBJECT) {
         SyncObject syncObject = folderIdSyncObjectMap.get(folderId);
         if (syncObject != null) {
            syncObject.decrement();
            if (syncObject.isEmpty()) {
               folderIdSyncObjectMap.remove(folderId);
            }
         }
      }
   }

}
