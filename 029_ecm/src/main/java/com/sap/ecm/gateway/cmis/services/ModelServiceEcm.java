/*
 * Moves type definitions between their stored text form and the repository's type system.
 * exportModel writes each type definition of a repository as a UTF-8 text document into a
 * repository folder. uploadModelForRepository parses every file of a local directory and hands the
 * definitions to SystemDao. uploadModelForTenant parses the documents of a repository folder and
 * registers only the types the repository does not know yet. Both upload paths run each parsed
 * definition through TypeAndPropertiesValidatorEcm before passing it on.
 */
package com.sap.ecm.gateway.cmis.services;

import com.mongodb.MongoException;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.gateway.mongo.repository.TypeAndPropertiesValidatorEcm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.LastModifiedContentStreamImpl;
import org.apache.log4j.Logger;

public class ModelServiceEcm extends AbstractServiceEcm {
  private static Logger logger = Logger.getLogger(ModelServiceEcm.class);
  private RepositoryServiceEcm repositoryServiceFacade;
  private ObjectServiceEcm objectServiceFacade;
  private NavigationServiceEcm navigationServiceFacade;

  public ModelServiceEcm(EcmContext context, final RepositoryServiceEcm repositoryServiceFacade,
      final ObjectServiceEcm objectServiceFacade, final NavigationServiceEcm navigationServiceFacade) {
    super(context);
    this.repositoryServiceFacade = repositoryServiceFacade;
    this.objectServiceFacade = objectServiceFacade;
    this.navigationServiceFacade = navigationServiceFacade;
  }

  /**
   * Creates one document per type definition in the folder at path; the document is named after
   * the type id and holds the serialized definition.
   */
  public void exportModel(final String repositoryId, final String path) {
    ObjectData typeFolder = objectServiceFacade.getObjectByPath(repositoryId, path, null, null, null, null, null, Boolean.TRUE, null);

    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    List<TypeDefinition> types = repDao.getTypeDefinitions();
    for (TypeDefinition type : types) {
      // The cast requires every returned type definition to be an AbstractTypeDefinitionMongo; any
      // other kind raises ClassCastException.
      String typeDefText = repDao.typeDefinitionToString((AbstractTypeDefinitionMongo) type);
      // Splits the text after each comma so the stored file is readable line by line; commas
      // inside quoted values are kept as they are.
      typeDefText = splitAfterCommas(typeDefText);
      // The stream length is the UTF-8 byte count, not the character count: a text of "ä" plus two
      // ASCII characters has length 4.
      byte[] bytesAsUtf8 = EcmUtils.getBytesAsUtf8(typeDefText);
      ByteArrayInputStream stream = new ByteArrayInputStream(bytesAsUtf8);
      ContentStream contentStream = new LastModifiedContentStreamImpl(type.getId(), BigInteger.valueOf(bytesAsUtf8.length),
          "text/plain; charset=\"utf-8\"", stream, null);

      PropertiesMongo props = new PropertiesMongo();
      props.setProperty(DefaultPropertyFactory.createNameProp(type.getId()));
      // The document gets the base document type id as its object type, not the type being
      // exported.
      props.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value()));
      objectServiceFacade.createDocument(repositoryId, props, typeFolder.getId(), contentStream, null, null, null, null, null);
    }
  }

  /**
   * Reads every regular file directly inside the local directory path, parses and checks each one,
   * and passes the whole list to SystemDao in a single call. Subdirectories are skipped, and the
   * parsed list is returned.
   */
  public List<AbstractTypeDefinitionMongo> uploadModelForRepository(final String repositoryId, final String path,
      final boolean noblocking) {
    File folder = new File(path);
    if (!folder.exists())
      throw new CmisInvalidArgumentException("folder does not exist: " + path);
    if (!folder.isDirectory())
      throw new CmisInvalidArgumentException("path does not specify a folder: " + path);

    List<AbstractTypeDefinitionMongo> typeList = new ArrayList<>();
    // listFiles returns null when the directory cannot be read, and then an empty list is
    // uploaded; the order of the files is not defined.
    File[] files = folder.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isFile()) {
          StringBuilder typeString = EcmUtils.readFile(files[i]);
          AbstractTypeDefinitionMongo typeDef = RepositoryDao.fromStringToTypeDefinition(typeString);
          TypeAndPropertiesValidatorEcm.checkIfUploadOrDeleteAllowed(typeDef);
          typeList.add(typeDef);
        }
      }
    }
    SystemDao.getInstance().uploadModelForRepository(repositoryId, typeList, noblocking, getContext());
    return typeList;
  }

  /**
   * Reads type definitions from the documents in the repository folder at path and adds only those
   * whose ids are not defined yet, returning whatever addNewTypes gives back.
   */
  public List<TypeDefinition> uploadModelForTenant(final String repositoryId, final String path, final boolean noblocking,
      final boolean allowReplace) throws UnknownHostException, MongoException {
    ObjectDataMongo typeFolder = (ObjectDataMongo) objectServiceFacade.getObjectByPath(repositoryId, path, null, null, null, null, null, null,
        null);

    String baseTypeId = (String) typeFolder.getFirstValueOrNull(PropertyIds.BASE_TYPE_ID);
    // Rejects a path that resolves to anything but a folder, because its children are read below
    // as definition documents.
    if (!baseTypeId.equals(BaseTypeId.CMIS_FOLDER.value()))
      throw new CmisInvalidArgumentException("The path " + path + " points to a file and not a folder");

    ObjectInFolderList children = navigationServiceFacade.getChildren(repositoryId, typeFolder.getId(), null, null, null, null, null,
        null, null, null, null);
    List<TypeDefinition> newTypeDefs = collectNewTypes(repositoryId, children, getContext().getTenant());

    RepositoryDao repDao = RepositoryDao.getRepositoryDao(getContext(), repositoryId);
    return repDao.addNewTypes(newTypeDefs, noblocking, allowReplace);
  }

  /**
   * Reads each child's content as UTF-8, parses and checks it, and then asks the repository for a
   * type with the same id. A CmisObjectNotFoundException marks the type as new; a type that
   * already exists is left out without any error.
   */
  private List<TypeDefinition> collectNewTypes(final String repositoryId, final ObjectInFolderList children, final String tenantId) {
    List<ObjectInFolderData> chidrenList = children.getObjects();
    List<TypeDefinition> newTypeDefs = new ArrayList<>();
    for (ObjectInFolderData child : chidrenList) {
      ContentStream content = objectServiceFacade.getContentStream(repositoryId, child.getObject().getId(), null, null, null, null);
      InputStream resultStream = content.getStream();
      InputStreamReader in = null;
      StringBuilder out = null;
      try {
        in = new InputStreamReader(resultStream, "UTF-8");
        out = read(in);
      } catch (UnsupportedEncodingException e) {
        throw new CmisRuntimeException(e.getMessage(), e);
      } finally {
        // The reader is closed even when reading fails; closing an InputStreamReader also closes
        // the content stream beneath it.
        if (in != null)
          EcmUtils.close(in);
      }
      AbstractTypeDefinitionMongo newTypeDef = RepositoryDao.fromStringToTypeDefinition(out);
      TypeAndPropertiesValidatorEcm.checkIfUploadOrDeleteAllowed(newTypeDef);
      try {
        repositoryServiceFacade.getTypeDefinition(repositoryId, newTypeDef.getId(), null);
      } catch (CmisObjectNotFoundException e) {
        newTypeDefs.add(newTypeDef);
      }
    }
    return newTypeDefs;
  }

  /**
   * Copies the text one character at a time and adds a newline after every comma outside double
   * quotes. Inside quotes, a backslash marks the next character as escaped, so an escaped quote
   * does not end the string. For {"a":"x,y","b":1}, only the comma before "b" gets a line break
   * after it.
   */
  private static String splitAfterCommas(final String text) {
    StringBuilder sb = new StringBuilder(text.length());
    boolean inString = false;
    boolean escaped = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      sb.append(c);
      if (escaped) {
        escaped = false;
      } else if (inString && c == '\\') {
        escaped = true;
      } else if (c == '"') {
        inString = !inString;
      } else if (c == ',' && !inString) {
        sb.append('\n');
      }
    }
    return sb.toString();
  }

  /**
   * Reads one character at a time until the end of the stream; an IOException is turned into a
   * CmisRuntimeException through Tracer, which is also given the logger.
   */
  private StringBuilder read(final InputStreamReader in) {
    StringBuilder out = new StringBuilder();
    try {
      int read;
      while ((read = in.read()) != -1) {
        out.append((char) read);
      }
      return out;
    } catch (IOException e) {
      throw Tracer.createCmisRuntimeException("error", null, null, e, logger);
    }
  }
}
