/*
 * Checks the inputs of repository transport requests and turns each failure into a
 * RepoTransportException that carries an HTTP status: 400 for malformed input and 404 for unknown
 * repositories, tenants or paths. Both validate overloads share the repository, account and tenant
 * checks in validateIntern, and the four-argument form then applies the key check to the entry it
 * returns. A path is first parsed, then resolved under the tenant's admin context. Split sizes are
 * converted from megabytes to bytes and capped at ten gigabytes.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.HashKeyInfo;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RepoTransportException;
import com.sap.ecm.gateway.restadmin.api.RestAdminApi.RestSecurityException;
import com.sap.ecm.server.internal.EcmInternalException;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class RepoTransportValidator
{

  public static void validate(final String account, final String repositoryId, final String tenant, final String repKey) throws EcmInternalException
  {
    // The key check needs the config entry, so it can only run after validateIntern has confirmed
    // the repository.
    final RepositoryConfigEntryMongo repositoryConfigEntry = validateIntern(account, repositoryId, tenant);
    validateKeyOrCert(repositoryConfigEntry, repKey);
  }

  public static void validatePath(String account, String repositoryId, String tenant, String pathString)
      throws RepoTransportException
  {
    if (pathString == null)
    {
      String message = "Path is null";
      throw new RepoTransportException(message, HttpServletResponse.SC_BAD_REQUEST);
    }
    try
    {
      // The parsed result is discarded; the call only rejects malformed strings, and any runtime
      // exception becomes a 400 that keeps it as cause.
      Path.getPath(pathString);
    }
    catch (RuntimeException e)
    {
      String message = "Invalid path: " + pathString;
      throw new RepoTransportException(message, HttpServletResponse.SC_BAD_REQUEST, e);
    }

    EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
    context.setAccount(account);
    MongoService mongoService = new MongoService(context);

    try
    {
      ObjectDataMongo objectByPath = (ObjectDataMongo) mongoService.getObjectByPath(repositoryId, 
          pathString, null, null, null, null, null, null, null);
      // An existing object that is not a folder is a 400, while a missing object becomes a 404 in
      // the catch below.
      if(objectByPath.isFolder() == false)
      {
        String message = "Invalid path " + pathString + " - object is not a folder";
        throw new RepoTransportException(message, HttpServletResponse.SC_BAD_REQUEST);
      }
    }
    catch (CmisObjectNotFoundException e)
    {
      String message = "Invalid path " + pathString + " - object does not exist";
      throw new RepoTransportException(message, HttpServletResponse.SC_NOT_FOUND, e);
    }
    
  }
  
  public static long convertAndValidateSplitSize(String splitSizeInMegaByteString) throws RepoTransportException
  {
    try
    {
      // Null, empty or non-numeric text all raise NumberFormatException here and end as a 400.
      long splitSizeInMegaByte = Long.parseLong(splitSizeInMegaByteString);
      long splitSizeInByte = convertAndValidateSplitSize(splitSizeInMegaByte);
      return splitSizeInByte;
    }
    catch(NumberFormatException e)
    {
      String message = "Invalid split size: " + splitSizeInMegaByteString;
      throw new RepoTransportException(message, HttpServletResponse.SC_BAD_REQUEST, e);
    }
  }
  
  public static long convertAndValidateSplitSize(long splitSizeInMegaByte) throws RepoTransportException
  {
    // Megabytes are decimal: 250 becomes 250,000,000 bytes, and 10000 becomes exactly
    // 10,000,000,000, which equals the cap and passes, while 10001 is rejected.
    long splitSizeInByte = splitSizeInMegaByte * 1000 * 1000;
        
    // The trailing l makes the last multiplication long, so the result of ten billion does not
    // have to fit in an int.
    final long maxSplitSizeInByte = 10*1000*1000*1000l;
    if(splitSizeInByte > maxSplitSizeInByte)
    {
      String message = "Splize size larger than 10 GB not allowed: " + splitSizeInMegaByte;
      throw new RepoTransportException(message, HttpServletResponse.SC_BAD_REQUEST);
    }
    return splitSizeInByte;
  }

  public static void validate(final String account, final String repositoryId, final String tenant) throws RepoTransportException
  {
    validateIntern(account, repositoryId, tenant);
  }

  private static RepositoryConfigEntryMongo validateIntern(final String account, final String repositoryId, 
      final String tenant)
      throws RepoTransportException
  {

    if (repositoryId == null || tenant == null)
    {
      final String message = "Parameter repId or tenant was null";
      throw new RepoTransportException(message, HttpServletResponse.SC_BAD_REQUEST);
    }

    final RepositoryConfigEntryMongo repositoryConfigEntry = MongoServiceCommandWrapper.getRepositoryConfigEntry(repositoryId);
    // A null account only matches an entry without an account, and a non-null account must equal
    // the entry's account exactly; otherwise the answer is 404.
    if (repositoryConfigEntry == null || (account == null && repositoryConfigEntry.getAccount() != null) || 
        (account != null && account.equals(repositoryConfigEntry.getAccount()) == false))
    {
      final String message = "No matching repository entry found";
      throw new RepoTransportException(message, HttpServletResponse.SC_NOT_FOUND);
    }
    
    // The repository must also be assigned to the given tenant.
    if(repositoryConfigEntry.getTenantRepositoryInfo(tenant) == null)
    {
      final String message = "No matching repository entry for tenant found";
      throw new RepoTransportException(message, HttpServletResponse.SC_NOT_FOUND);
    }

    return repositoryConfigEntry;
  }

  public static void validateKeyOrCert(final RepositoryConfigEntryMongo repositoryConfigEntry,
      final String repositoryKey) throws EcmInternalException
  {
    // Repositories that are not key secured pass without any check.
    if (repositoryConfigEntry.isKeySecured())
    {
      final List<HashKeyInfo> hashKeys = repositoryConfigEntry.getHashKeyInfos();
      if (repositoryKey == null)
      {
        throw new RestSecurityException("No repository key provided.");
      }

      if (!HashKeyInfo.validateKey(repositoryKey, hashKeys))
      {
        throw new RestSecurityException("Wrong repository key.");
      }
    }
  }

}
