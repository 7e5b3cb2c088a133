/*
 * Bundles flags and values that callers set and read while one operation runs: boolean switches,
 * an optional type-definition timestamp, extra principals, search languages, a limit for
 * auto-removing old versions and a short history of hosts. Most members are plain getters and
 * setters; only the timestamp setter, the search-language parser and addHost apply rules of their
 * own.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class AdditionalContextInfo{

   private static Logger logger = Logger.getLogger(AdditionalContextInfo.class);
    
   private boolean checkTenantsToAdd = false;
   private boolean throwExceptionIfOutdatedNoHolds = false;
   private Long timeStampToUpdateTypeDefs = null;
   /**
    * Starts as an empty list rather than null, so getAdditionalPrincipals can be iterated before
    * any setter call; the setter replaces the list by reference.
    */
   private List<String> additionalPricipals = new ArrayList<String>();
   /**
    * Stays null until setSearchLanguages runs.
    */
   private List<String> searchLanguages = null;
   
   private boolean isAlternativeVersionStrategy = false;
   private boolean isCmisDocVersionable = false;
   
   private boolean isGetChildrenPwc = false;
   
   /**
    * Null means no value has been set.
    */
   private Integer maxNumOldVersionsAutoRemove = null;
   
   private boolean isAclForLastVersion = false;
   
   private boolean httpReadFromMaster = false;
   
   private boolean ignoreVirusScannerForAppend = false;

   /**
    * Created lazily by addHost, so getHosts returns null until a non-null host has been added.
    */
   private LinkedList<String> hosts;
   
   private boolean isSimpleDrInfos = false;
   private boolean isMultiDcInfos = false;
   private boolean disasterRecoveryTakeover = false;
   
   public boolean isCheckTenantsToAdd() {
      return checkTenantsToAdd;
   }

   public void setCheckTenantsToAdd(boolean checkTenantsToAdd) {
      this.checkTenantsToAdd = checkTenantsToAdd;
   }
   
   public boolean isThrowExceptionIfOutdatedNoHolds() {
      return throwExceptionIfOutdatedNoHolds;
   }

   public void setThrowExceptionIfOutdatedNoHolds(boolean checkNoHolds) {
      this.throwExceptionIfOutdatedNoHolds = checkNoHolds;
   }

   public Long getTimeStampToUpdateTypeDefs() {
      return timeStampToUpdateTypeDefs;
   }

   /**
    * Overwrites an existing value unconditionally, even with null, but fills an unset value only
    * when setIfNull is true. Example: starting from null, (5, false) leaves it null, (5, true)
    * stores 5, and a later (7, false) replaces it with 7.
    */
   public void setTimeStampToUpdateTypeDefs(Long timeStampToUpdateTypeDefs, boolean setIfNull) {
      if(this.timeStampToUpdateTypeDefs == null){
         if(setIfNull){
            this.timeStampToUpdateTypeDefs = timeStampToUpdateTypeDefs;  
         }
      }else{
         this.timeStampToUpdateTypeDefs = timeStampToUpdateTypeDefs;
      }
   }

   public List<String> getAdditionalPrincipals() {
      return additionalPricipals;
   }

   public void setAdditionalPricipals(List<String> additionalPricipals) {
      this.additionalPricipals = additionalPricipals;
   }
   
   /**
    * Splits on commas only, without trimming, so "de,en" yields [de, en] while "de, en" keeps a
    * leading space on the second entry; the list from Arrays.asList is fixed-size, and a null
    * argument throws NullPointerException.
    */
   public void setSearchLanguages(String searchLanguagesString) {
      String[] split = searchLanguagesString.split(",");
      searchLanguages = Arrays.asList(split);
   }
      
   public List<String> getSearchLanguages() {
      return searchLanguages;
   }

   public boolean isAlternativeVersionStrategy() {
      return isAlternativeVersionStrategy;
   }

   public void setAlternativeVersionStrategy(boolean isAlternativeVersionStrategy) {
      this.isAlternativeVersionStrategy = isAlternativeVersionStrategy;
   }

   public boolean isCmisDocVersionable() {
      return isCmisDocVersionable;
   }

   public void setCmisDocVersionable(boolean isCmisDocVersionable) {
      this.isCmisDocVersionable = isCmisDocVersionable;
   }

   public Integer getMaxNumOldVersionsAutoRemove() {
      return maxNumOldVersionsAutoRemove;
   }

   public void setMaxNumOldVersionsAutoRemove(Integer maxNumOfOldVersions) {
      this.maxNumOldVersionsAutoRemove = maxNumOfOldVersions;
   }

   public boolean isGetChildrenPwc() {
      return isGetChildrenPwc;
   }

   public void setGetChildrenPwc(boolean isGetChildrenPwc) {
      this.isGetChildrenPwc = isGetChildrenPwc;
   }

   public void setHttpReadFromMaster(boolean readFromMaster) {
      httpReadFromMaster = readFromMaster;
   }
   
   public boolean isHttpReadFromMaster() {
      return httpReadFromMaster;
   }

   public boolean isAclForLastVersion() {
      return isAclForLastVersion;
   }

   public void setAclForLastVersion(boolean isAclForLastVersion) {
      this.isAclForLastVersion = isAclForLastVersion;
   }

   public boolean isIgnoreVirusScannerForAppend() {
      return ignoreVirusScannerForAppend;
   }

   public void setIgnoreVirusScannerForAppend(boolean ignoreVirusScannerForAppend) {
      this.ignoreVirusScannerForAppend = ignoreVirusScannerForAppend;
   }

   /**
    * Null hosts are ignored; non-null hosts are appended in call order, so the first element is
    * the oldest.
    */
   public void addHost(String host, long startTime, long endTime) {
      if(host != null){
         if(hosts == null){
            hosts = new LinkedList<String>();
         }
         // The size check runs before the add, so the list peaks at six entries: with six stored,
         // a seventh call drops the first and ends at six again.
         if(hosts.size() > 5){ // drop the oldest host to bound the list size
            hosts.removeFirst();
         }
         hosts.add(host);   
      }
   }

   public LinkedList<String> getHosts() {
      return hosts;
   }
   
   public void setSimpleDrInfos(boolean isSimpleDrInfos) {
      this.isSimpleDrInfos = isSimpleDrInfos;
   }
   
   public boolean isSimpleDrInfos() {
      return isSimpleDrInfos;
   }

   public void setMultiDcInfos(boolean isMultiDcInfos) {
      this.isMultiDcInfos = isMultiDcInfos;
   }
   
   public boolean isMultiDcInfos() {
      return isMultiDcInfos;
   }


   public boolean isDisasterRecoveryTakeover() {
      return disasterRecoveryTakeover;
   }

   public void setDisasterRecoveryTakeover(boolean disasterRecoveryTakeover) {
      this.disasterRecoveryTakeover = disasterRecoveryTakeover;
   }
}
