/*
 * Serves admin operations on repositories addressed by the first URL segment, their unique name:
 * GET returns the stored configuration as JSON, PUT either creates the repository or, with a
 * second segment of cert, appends a certificate subject, and DELETE detaches the caller's tenant
 * or removes the whole repository. Each handler builds an EcmContext from the request through
 * getContext and, for existing repositories, looks the entry up by unique name through SystemDao.
 * Known CMIS and repository exceptions are mapped to 404, 403, 409 or 400, and other runtime
 * exceptions to a logged 500. Error answers are written as plain text by sendPlainMessage.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.exceptions.RepositoryAlreadyExistsException;
import com.sap.ecm.gateway.commons.exceptions.RepositoryNotFoundException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.ContentStorageTypeRestriction;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.RepoKeyAndId;
import com.sap.ecm.gateway.commons.util.TenantApiHelper;
import com.sap.ecm.gateway.data.logging.SynchronousAuditLog;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.repository.CertificateUtil;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class RepositoryAdminServlet extends HttpServlet
{
  private static final long serialVersionUID = 3510306378576216199L;
  private static Logger logger = Logger.getLogger(RepositoryAdminServlet.class);
  private static final String JSON_REPOSITORY_ID = "repositoryId";
  private static final String JSON_REPOSITORY_KEY = "key";
  private static final String JSON_REPOSITORY_CERT_SUBJECT = "certsubject";
  private static final String JSON_REPO_DISPLAY_NAME = "displayName";
  private static final String JSON_REPO_DESCRIPTION="description";
  private static final String JSON_REPO_VISIBILITY = "visibility";
  private static final String JSON_REPO_VIRUS_SCANNING = "virusScanning";
  private static final String JSON_APP_ID = "appId";
  private static final String JSON_CONTENT_STORE_RESTRICTION ="contentStoreRestriction";
  /**
   * The numbered codes follow this prefix in error messages so that clients can tell apart answers
   * that share a status, such as the two kinds of 409 from creation.
   */
  private static final String CODE_PREFIX = "Error code ";
  private static final String CODE_QUOTA_EXCEEDED = "001";
  private static final String CODE_ALREADY_EXISTS = "002";
  private static final String CODE_NOT_EMPTY = "003";

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    // Only the first segment names the repository; GET ignores any further segments.
    final String[] segments = ServletUtil.parseUrlSegments(request);
    if (segments.length == 0)
    {
      sendPlainMessage(response, HttpServletResponse.SC_NOT_FOUND, "No unique name was specified");
      return;
    }
    final String repositoryUniqueName = segments[0];
    try
    {
      final EcmContext context = getContext(request);
      final RepositoryConfigEntryMongo configEntry = getRepository(repositoryUniqueName, context);
      ServletUtil.setJSONResponse(response);
      final JSONObject jsonResponse = new JSONObject();
      // Both key and displayName are filled from the repository name, and certsubject holds the
      // whole subject list.
      jsonResponse.put(JSON_REPOSITORY_ID, configEntry.getRepositoryId());
      jsonResponse.put(JSON_REPO_VISIBILITY, configEntry.getVisibility());
      jsonResponse.put(JSON_REPOSITORY_KEY, configEntry.getRepositoryName());
      jsonResponse.put(JSON_REPOSITORY_CERT_SUBJECT, configEntry.getCertSubjects());
      jsonResponse.put(JSON_APP_ID, configEntry.getAppId());
      jsonResponse.put(JSON_REPO_DISPLAY_NAME,configEntry.getRepositoryName());
      jsonResponse.put(JSON_REPO_DESCRIPTION, configEntry.getDescription());
      final PrintWriter writer = response.getWriter();
      response.setStatus(HttpServletResponse.SC_OK);
      writer.write(jsonResponse.toJSONString());
    }
    catch (CmisObjectNotFoundException onf)
    {
      sendPlainMessage(response, HttpServletResponse.SC_NOT_FOUND, onf.getMessage());
    }
    catch (CmisPermissionDeniedException e)
    {
      sendPlainMessage(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
    }
    catch (RuntimeException re)
    {
      AbstractTracer.logError(logger, "Could not retrieve repository:" + repositoryUniqueName, re, null, null);
      sendPlainMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Could not retrieve repository: " + re.getMessage());
    }
  }

  @Override
  public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    final String[] segments = ServletUtil.parseUrlSegments(request);
    // Unlike GET and DELETE, PUT also rejects a blank or whitespace-only name before anything is
    // created.
    if (segments.length == 0 || segments[0] == null || segments[0].trim().length() == 0)
    {
      sendPlainMessage(response, HttpServletResponse.SC_NOT_FOUND, "No unique name was specified");
      return;
    }
    final String repositoryUniqueName = segments[0];
    final EcmContext context = getContext(request);
    context.setUniqueRepName(repositoryUniqueName);

    // Only a second segment equal to cert, in any letter case, selects the subject branch; any
    // other second segment, or none, creates a repository.
    if (segments.length > 1 && segments[1].equalsIgnoreCase("cert"))
    {
      addCertificateSubject(request, response, context, repositoryUniqueName);
    }
    else
    {
      createRepository(request, response, context, repositoryUniqueName);
    }
  }

  private void addCertificateSubject(HttpServletRequest request, HttpServletResponse response, EcmContext context,
      String repositoryUniqueName) throws IOException
  {

    try
    {
      // The lookup runs before the body is parsed, so an unknown repository answers 404 even when
      // the body is malformed.
      final RepositoryConfigEntryMongo configEntry = getRepository(repositoryUniqueName, context);
      JSONObject jsonObject;
      try
      {
        jsonObject = ServletUtil.parseJSON(request, response);
      }
      catch (ParseException e)
      {
        sendPlainMessage(response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Not valid json");
        return;
      }

      final Object subjectValue = jsonObject.get(JSON_REPOSITORY_CERT_SUBJECT);
      // A non-string subject is turned into text with toString rather than rejected.
      final String newSubject = subjectValue == null ? null : subjectValue.toString();
      if (newSubject == null || newSubject.length() == 0)
      {
        sendPlainMessage(response, HttpServletResponse.SC_NOT_FOUND, "No subject was specified");
        return;
      }

      List<String> certificateSubjects = configEntry.getCertSubjects();
      // The duplicate check is an exact, case-sensitive comparison against every stored subject; a
      // duplicate answers 409 and nothing is written.
      for (String certificateSubject : certificateSubjects)
      {
        if (newSubject.equals(certificateSubject))
        {
          sendPlainMessage(response, HttpServletResponse.SC_CONFLICT, "Subject already added");
          return;
        }
      }
      // The new subject is appended to the list taken from the entry, and the whole list is
      // written back, so existing subjects are kept alongside the new one.
      certificateSubjects.add(newSubject);
      SystemDao.getInstance().setRepKeysOrCertSubjects(configEntry.getRepositoryId(), null, null, certificateSubjects,
          context);
    }
    catch (CmisObjectNotFoundException onf)
    {
      sendPlainMessage(response, HttpServletResponse.SC_NOT_FOUND, onf.getMessage());
      return;
    }
    catch (CmisPermissionDeniedException e)
    {
      sendPlainMessage(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
      return;
    }
    catch (RuntimeException re)
    {
      AbstractTracer.logError(logger, "Could not retrieve repository:" + repositoryUniqueName, re, null, context);
      sendPlainMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Could not retrieve repository: " + re.getMessage());
      return;
    }

    // Success answers 200 with a JSON content type and no body; the returns in the catches above
    // keep this from overwriting an error status.
    ServletUtil.setJSONResponse(response);
    response.setStatus(HttpServletResponse.SC_OK);
  }

  private void createRepository(HttpServletRequest request, HttpServletResponse response, EcmContext context,
      String repositoryUniqueName) throws IOException
  {
    JSONObject jsonObject;
    try
    {
      jsonObject = ServletUtil.parseJSON(request, response);
    }
    catch (ParseException e)
    {
      // A parse failure here goes through sendError, so the container renders the 415 answer
      // instead of sendPlainMessage.
      response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Not valid json");
      return;
    }
    // Non-string JSON values for these fields are rejected before the casts below.
    if (hasNonStringValue(jsonObject, JSON_REPO_VISIBILITY, JSON_REPOSITORY_KEY, JSON_REPOSITORY_CERT_SUBJECT,
        JSON_APP_ID, JSON_REPO_DISPLAY_NAME, JSON_REPO_DESCRIPTION, JSON_REPO_VIRUS_SCANNING,
        JSON_CONTENT_STORE_RESTRICTION))
    {
      sendPlainMessage(response, HttpServletResponse.SC_BAD_REQUEST, "Field values must be strings");
      return;
    }
    // Keys that are absent yield null, which passes the type check and the casts.
    final String visibility = (String) jsonObject.get(JSON_REPO_VISIBILITY);
    final String repositoryKey = (String) jsonObject.get(JSON_REPOSITORY_KEY);
    final String certSubject = (String) jsonObject.get(JSON_REPOSITORY_CERT_SUBJECT);
    final String appId = (String) jsonObject.get(JSON_APP_ID);
    String repositoryDisplayName = (String) jsonObject.get(JSON_REPO_DISPLAY_NAME);
    // Defaults cascade: a PUT to myRepo with an empty JSON object gets display name myRepo and,
    // from that, description myRepo.
    if (repositoryDisplayName == null || repositoryDisplayName.isEmpty())
    {
      repositoryDisplayName = repositoryUniqueName;
    }
    String description = (String) jsonObject.get(JSON_REPO_DESCRIPTION);
    if(description == null || description.isEmpty())
    {
      description = repositoryDisplayName;
    }
    String virusScanningParameter = (String) jsonObject.get(JSON_REPO_VIRUS_SCANNING);
    // Boolean.parseBoolean is true only for the text true in any letter case, so a missing value
    // or text such as yes leaves virus scanning off.
    final boolean vsiEnabled = Boolean.parseBoolean(virusScanningParameter);
    HashSet<String> tenants = new HashSet<String>();
    // The new repository starts with a single tenant, the id TenantApiHelper returns for a null
    // request.
    tenants.add(TenantApiHelper.getId(null));
    String contentStoreRestrictionString = (String) jsonObject.get(JSON_CONTENT_STORE_RESTRICTION);
    ContentStorageTypeRestriction contentStoreRestriction = null;
    // An absent restriction means NONE; otherwise the text must equal the toString of
    // CONTENT_STORE or MONGO_DB exactly, and any other value is answered with 400 before anything
    // is created.
    if(contentStoreRestrictionString == null)     
      contentStoreRestriction = ContentStorageTypeRestriction.NONE;
    else if(contentStoreRestrictionString.equals(ContentStorageTypeRestriction.CONTENT_STORE.toString()))
      contentStoreRestriction = ContentStorageTypeRestriction.CONTENT_STORE;
    else if(contentStoreRestrictionString.equals(ContentStorageTypeRestriction.MONGO_DB.toString()))
      contentStoreRestriction = ContentStorageTypeRestriction.MONGO_DB;
    else
    {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "invalid content storage type restriction: "+contentStoreRestrictionString);
      return;
    }
    
    // The key and the request's client certificate are stored in the context that the creation
    // call below receives.
    context.setRepositoryKey(repositoryKey);
    context.setCertificate(request);
    try
    {
      context.getAdditionalContextInfo().setCheckTenantsToAdd(true);
      SynchronousAuditLog auditLog = new SynchronousAuditLog();
      // The audit start entry is written before creation and the end entry only after both the
      // repository and its own certificate are set up, so a failure in between leaves only the
      // start entry.
      auditLog.createRepositoryStart(context, repositoryUniqueName, repositoryDisplayName, appId);
      // The key is wrapped with a null id, and encryption length and full-text indexing come from
      // the context rather than from the request body.
      String repId = SystemDao.getInstance().
          configureRepositoryByVisibility(repositoryUniqueName, repositoryDisplayName, 
              RepoKeyAndId.create(repositoryKey, null), certSubject, visibility, 
              appId, description, tenants, vsiEnabled, 
              null, contentStoreRestriction, null, context.getContentEncryptionLength(), 
              context.getFullTextIndexed(), null, null, context);
      CertificateUtil.addOwnCertificate(context, repId, certSubject);
      auditLog.createRepositoryEnd(context, repId, repositoryUniqueName, repositoryDisplayName, appId);
      ServletUtil.setJSONResponse(response);
      // The status is set before the writer is obtained, and the 201 body holds only the new
      // repositoryId.
      response.setStatus(HttpServletResponse.SC_CREATED);
      final PrintWriter writer = response.getWriter();
      JSONObject jsonResponse = new JSONObject();
      jsonResponse.put(JSON_REPOSITORY_ID, repId);
      writer.write(jsonResponse.toJSONString());
      writer.flush();
    }
    catch (RepositoryAlreadyExistsException err)
    { 
      logger.info("Could not create repository, already exists", err);
      sendPlainMessage(response, HttpServletResponse.SC_CONFLICT, CODE_PREFIX + CODE_ALREADY_EXISTS + " Message: "
          + err.getMessage());
    }
    catch (CmisInvalidArgumentException err)
    {
      logger.info("Could not create repository", err);
      sendPlainMessage(response, HttpServletResponse.SC_BAD_REQUEST, err.getMessage());
    }
    catch (CmisConstraintException err)
    {
      logger.info("Quota exceeded", err);
      // Every CmisConstraintException from creation is reported as quota exceeded with code 001.
      sendPlainMessage(response, HttpServletResponse.SC_CONFLICT, CODE_PREFIX + CODE_QUOTA_EXCEEDED + " Message: "
          + err.getMessage());
    }
    catch (RuntimeException re)
    {
      AbstractTracer.logError(logger, "Could not create repository " + repositoryUniqueName, re, null, context);
      sendPlainMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Could not create repository: " + re.getMessage());
    }
  }

  private void sendPlainMessage(HttpServletResponse response, int statusCode, String message) throws IOException
  {
    // Content type and status are set before the body is written; println ends the message with a
    // line separator, and callers still return afterwards themselves.
    response.setContentType("text/plain");
    response.setStatus(statusCode);
    response.getWriter().println(message);
  }

  /**
   * Absent or null values count as valid; only a present non-string value makes this true, so an
   * object with visibility set to 5 returns true at the first key.
   */
  private static boolean hasNonStringValue(JSONObject jsonObject, String... keys)
  {
    for (String key : keys)
    {
      final Object value = jsonObject.get(key);
      if (value != null && !(value instanceof String))
      {
        return true;
      }
    }
    return false;
  }

  private EcmContext getContext(HttpServletRequest request)
  {
    // A new context is built for each request, so state set on it, such as the unique name, never
    // carries over between calls.
    EcmContext context = EcmConfigForMongoDbMaster.getContextWithMasterCounter(request);
    return context;
  }

  @Override
  public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    boolean force = false;
    boolean full = false;
    final String[] segments = ServletUtil.parseUrlSegments(request);
    if (segments.length == 0)
    {
      sendPlainMessage(response, HttpServletResponse.SC_NOT_FOUND, "No unique name was specified");
      return;
    }
    final String repositoryUniqueName = segments[0];
    EcmContext context = getContext(request);
    context.setUniqueRepName(repositoryUniqueName);
    // Flags may follow the name in any order and unknown segments are ignored; full only has an
    // effect together with force.
    for (int i = 1; i < segments.length; i++)
    {
      if ("force".equals(segments[i]))
      {
        force = true;
      }
      else if ("full".equals(segments[i]))
      {
        full = true;       
      }
    }
    try
    {
      RepositoryConfigEntryMongo repositoryConfigEntry = getRepository(repositoryUniqueName, context);
      SynchronousAuditLog auditLog = new SynchronousAuditLog();
      // The audit start entry uses the repository id from the lookup, so an unknown name is
      // answered with an error before any audit entry is written.
      auditLog.deleteRepositoryStart(context, repositoryConfigEntry.getRepositoryId(), repositoryUniqueName);
      // Without force the repository must be empty and only the caller's tenant is removed; force
      // alone removes that tenant without the emptiness check; force with full deletes the
      // repository itself.
      if (!force)
      {
        executeRegularDelete(request, response, context, repositoryConfigEntry);
        // The end entry is written whenever executeRegularDelete returns, which includes the case
        // where it answered 403 for a non-empty repository.
        auditLog.deleteRepositoryEnd(context, repositoryConfigEntry.getRepositoryId(), repositoryUniqueName);
      }
      else
      {
        if (full)
        {
          executeFullForceDelete(response, context, repositoryConfigEntry);
          auditLog.deleteRepositoryEnd(context, repositoryConfigEntry.getRepositoryId(), repositoryUniqueName);
        }
        else
        {
          executeForceDelete(request, response, repositoryConfigEntry);
          auditLog.deleteRepositoryEnd(context, repositoryConfigEntry.getRepositoryId(), repositoryUniqueName);
        }
      }
    }
    catch (CmisObjectNotFoundException onf)
    {
      sendPlainMessage(response, HttpServletResponse.SC_NOT_FOUND, onf.getMessage());
    }
    catch(RepositoryNotFoundException rnf)
    {
      sendPlainMessage(response, HttpServletResponse.SC_NOT_FOUND, rnf.getMessage());      
    }
    catch (CmisPermissionDeniedException e)
    {
      sendPlainMessage(response, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
    }
    catch (RuntimeException re)
    {
      AbstractTracer.logError(logger, "Could not retrieve repository:" + repositoryUniqueName, re, null, context);
      sendPlainMessage(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Could not retrieve repository: " + re.getMessage());
    }

  }

  private RepositoryConfigEntryMongo getRepository(String repositoryUniqueName, EcmContext context)
  {
    RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
    RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(repositoryUniqueName,
        toFetch, context);
    return configEntry;
  }

  private void executeRegularDelete(HttpServletRequest request, HttpServletResponse response, EcmContext context,
      RepositoryConfigEntryMongo configEntry) throws IOException
  {
    boolean isRepoEmpty = isRepositoryEmpty(request, context, configEntry, response);
    if (!isRepoEmpty)
    {
      // A non-empty repository is answered with 403 and code 003, and nothing is removed.
      sendPlainMessage(response, HttpServletResponse.SC_FORBIDDEN, CODE_PREFIX + CODE_NOT_EMPTY + "Repository is not empty!");
    }
    else
    {
      executeForceDelete(request, response, configEntry);
    }
  }

  private void executeForceDelete(HttpServletRequest request, HttpServletResponse response,
      RepositoryConfigEntryMongo configEntry) throws IOException
  {
    // Only the tenant of the current request is detached; the same tenant id from the request is
    // used for the removal and for the message.
    MongoServiceCommandWrapper.removeTenant(configEntry.getRepositoryId(), TenantApiHelper.getId(request));
    sendPlainMessage(response, HttpServletResponse.SC_OK, "Removed Tenant " + TenantApiHelper.getId(request) + " from repository " + configEntry.getRepositoryId());
  }
  
  private void executeFullForceDelete(HttpServletResponse response, EcmContext context,
      RepositoryConfigEntryMongo configEntry) throws IOException
  {
    // Removal goes through forceDeleteRepository with the caller's context, with no emptiness
    // check beforehand.
    MongoServiceCommandWrapper.forceDeleteRepository(configEntry.getRepositoryId(), context);
    sendPlainMessage(response, HttpServletResponse.SC_OK, "Removed repository "+configEntry.getRepositoryId());
  }

  private boolean isRepositoryEmpty(HttpServletRequest request, EcmContext context,
      RepositoryConfigEntryMongo configEntry, HttpServletResponse response) throws IOException
  {
    // Emptiness is checked under an admin context for the request's tenant, which copies the
    // master counter and user name from the caller's context.
    EcmContext tenantContext = EcmConfigForMongoDbMaster.getAdminContextWithCopiedMasterCounter(
        TenantApiHelper.getId(request), context.getUsername(), context);
    MongoService service = new MongoService(tenantContext);
    RepositoryInfo repoInfo = service.getRepositoryInfo(configEntry.getRepositoryId(), null);
    if (repoInfo == null)
    {
      // doDelete catches this exception and answers 404.
      throw new CmisObjectNotFoundException("Repository doesn't exist: " + configEntry.getRepositoryUniqueName());
    }
    else
    {
        
      MongoService adminService = new MongoService(tenantContext);
      // At most two children from offset zero are requested, since a single child already means
      // the root folder is not empty.
      ObjectInFolderList children = adminService.getChildren(repoInfo.getId(), repoInfo.getRootFolderId(), null, null,
          Boolean.FALSE, IncludeRelationships.NONE, null, Boolean.FALSE, BigInteger.valueOf(2), BigInteger.valueOf(0),
          null);
      // Both a null and an empty child list count as empty.
      if (children.getObjects() == null || children.getObjects().isEmpty())
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }
}
