/*
 * Exports one repository of a tenant into zip files and imports such files into another
 * repository, running the chosen direction on its own thread. Export writes split docs zip parts
 * and a metaData.zip. The parts hold type definitions under /TYPES, a directory entry per folder
 * and latest content under /DATA, and older versions and working copies under /VERSIONS. The
 * metaData.zip holds one JSON array with one object per exported item plus its parent path. Import
 * reads the types, then parses that array and creates folders, documents and versions item by
 * item, stepping the hierarchy zip in lockstep so each content stream reads the matching entry.
 * Callers construct the service, call one setDataForExport or setDataForImport overload to set
 * mode and job identifier, then start the thread; meanwhile the tenant repository is blocked, the
 * block is renewed every five minutes, and the outcome goes into the transport history.
 */
package com.sap.ecm.gateway.cmis.services;

import com.sap.ecm.gateway.commons.api.RepositorySyncEntry;
import com.sap.ecm.gateway.commons.exceptions.NameAlreadyExistsException;
import com.sap.ecm.gateway.commons.mongo.MongoDbRepositorySyncHelper;
import com.sap.ecm.gateway.commons.mongo.MongoDbTransportHistoryHelper;
import com.sap.ecm.gateway.commons.mongo.RepositorySyncEntryMongo;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.mongobasic.TenantInfoMongo;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.JoinInputStream;
import com.sap.ecm.gateway.commons.util.Path;
import com.sap.ecm.gateway.commons.util.SplitOutputStream;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.baseobjects.ObjectInFolderListMongo;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.property.PropertyFactory;
import com.sap.ecm.gateway.data.typedefinition.AbstractTypeDefinitionMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;
import com.sap.ecm.gateway.filecontent.store.StoreInputStream;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;
import com.sap.ecm.gateway.mongo.repository.RetentionsAndHoldsHelper;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.DateTimeFormat;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.JSONConverter;
import org.apache.chemistry.opencmis.commons.impl.TypeCache;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.ContentHandler;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParseException;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.server.impl.browser.ServerTypeCacheImpl;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

/**
 * Service for Export and Import of Repositories.
 * 
 */
public class TransportServiceEcm extends Thread {

  private static Logger logger = Logger.getLogger(TransportServiceEcm.class);

  /**
   * 1000 ms × 60 × 5 = 300000 ms; once more than this has passed since the last renewal,
   * refreshBlockForImport and refreshBlockForExport renew the repository block.
   */
  private static final long FIVE_MINUTES = 1000L * 60L * 5L;
  private static final String ZIP = "zip";

  /**
   * Base name and, with ZIP, extension of the hierarchy parts that SplitOutputStream writes on
   * export and JoinInputStream joins again on import.
   */
  private static final String DOCS = "docs";
  /**
   * Single entry inside metaData.zip; it holds one JSON array, opened with "[" before the tree
   * walk and closed with "]" after it.
   */
  private static final String META_DATA_ENTRY = "metaData.json";
  private static final String META_DATA_ZIP_FILE_NAME = "metaData.zip";
  /**
   * Entry and file of the optional conflict report written during import.
   */
  private static final String CONFLICTS_ENTRY = "conflicts.txt";
  private static final String CONFLICTS_ZIP_FILE_NAME = "conflicts.zip";

  /**
   * Prefix for entries of non-latest versions and working copies; it is put in front of the
   * document's /DATA path, so versions of /DATA/R/x.txt land under /VERSIONS/DATA/R/x.txt/.
   */
  private static final String VERSIONS = "/VERSIONS";
  /**
   * Prefix for folder entries and latest-version content.
   */
  private static final String DATA = "/DATA";
  /**
   * Key added to every exported JSON object with the path of the folder it sits in; importItem
   * reads and removes it before converting the map back into object data.
   */
  private static final String KEY_PARENT_PATH = "parentPath";
  /**
   * Prefix for type definition entries; they are written before any other entry, and import reads
   * entries for as long as their names keep this prefix.
   */
  private static final String TYPES = "/TYPES";
  private static final String JSON = ".json";

  /**
   * Tracks where the import stands between two calls of importItem: two parallel stacks map source
   * folder paths to the ids of the matching target folders, and the other fields carry what the
   * previous item of a version series left behind.
   */
  private static class ImportState {
    /**
     * Both lists grow and shrink together, so index i of one matches index i of the other; the
     * last element is the current folder.
     */
    private List<Path> sourceFolderPathStack = new ArrayList<Path>();
    private List<String> targetFolderIdStack = new ArrayList<String>();

    /**
     * The item imported just before; a version whose series id equals this item's series id
     * continues that series instead of starting a new document.
     */
    private ObjectData sourceObjectBefore = null;
    /**
     * Target id of the latest created or checked-in version, which is checked out to add the next
     * version.
     */
    private String targetIdOfVersionBefore = null;
    /**
     * Document name taken from the hierarchy entry of the series' first version and set again on
     * every checked-in version.
     */
    private String lastVersionName = null;
    /**
     * True when the start of the series hit an id or name conflict under merge; the remaining
     * versions of that series are then skipped.
     */
    private boolean conflictOfVersionSeries = false;

    /**
     * Empty until the root has been handled, which lets importItem treat the very first metadata
     * item as the root.
     */
    public boolean isEmtpy() {
      return this.sourceFolderPathStack.isEmpty();
    }

    public void addRoot(Path sourcePath, String targetRootObjectId) {
      this.sourceFolderPathStack.add(sourcePath);
      this.targetFolderIdStack.add(targetRootObjectId);
    }

    /**
     * Pops both stacks until the top source path equals the given parent path; export writes
     * folders before their contents, depth first, so the parent of each item is still on the
     * stack. Example: stack /DATA/R, /DATA/R/A, /DATA/R/A/B and an item whose parent is /DATA/R
     * pops B and A, leaving the target id of R on top. When no path matches, popping goes on until
     * the list is empty and get throws an IndexOutOfBoundsException.
     */
    public void setToCorrectParent(Path sourceParentPath) {
      boolean correct = false;
      while (!correct) {
        Path tmpPath = sourceFolderPathStack.get(sourceFolderPathStack.size() - 1);
        if (tmpPath.equals(sourceParentPath)) {
          correct = true;
        } else {
          sourceFolderPathStack.remove(sourceFolderPathStack.size() - 1);
          targetFolderIdStack.remove(targetFolderIdStack.size() - 1);
        }
      }

      if (!correct) {
        throw Tracer.createCmisRuntimeException("TransportServiceEcm.ImportState.setToCorrectParent: error",
            null, null, null, logger);
      }
    }

    /**
     * Id of the target folder in which the current item is created; only valid after the root was
     * pushed.
     */
    public String getLastTargetFolderId() {
      return this.targetFolderIdStack.get(this.targetFolderIdStack.size() - 1);
    }

    /**
     * Pushes a folder that was just created or reused, so its children, which follow it in the
     * metadata, resolve to it.
     */
    public void addItem(Path sourcePath, String targetFolderId) {
      this.sourceFolderPathStack.add(sourcePath);
      this.targetFolderIdStack.add(targetFolderId);
    }

    public ObjectData getSourceObjectBefore() {
      return sourceObjectBefore;
    }

    public void setSourceObjectBefore(ObjectData objectBefore) {
      this.sourceObjectBefore = objectBefore;
    }

    public void setTargetIdOfVersionBefore(String docIdOfVersionBefore) {
      this.targetIdOfVersionBefore = docIdOfVersionBefore;
    }

    public String getTargetIdOfVersionBefore() {
      return this.targetIdOfVersionBefore;
    }

    public void setLastVersionName(String lastVersionName) {
      this.lastVersionName = lastVersionName;
    }

    public String getLastVersionName() {
      return lastVersionName;
    }

    public void setConflictOfVersionSeries(boolean conflictOfVersionSeries) {
      this.conflictOfVersionSeries = conflictOfVersionSeries;
    }

    public boolean isConflictOfVersionSeries() {
      return conflictOfVersionSeries;
    }
  }

  /**
   * Stream below the hierarchy zip, built from the export folder, DOCS, ZIP and the split size;
   * addZipEntry reads its getCreatedFiles list to upload finished parts to a target folder.
   */
  private SplitOutputStream zipSplitOutStream = null;
  /**
   * Open only when conflictReport is set; addIdConflict and addNameConflict write text lines into
   * its single entry.
   */
  private ZipOutputStream zipConflictsOutStream;
  /**
   * Joined hierarchy zip read during import; content streams for new documents and versions read
   * straight from its current entry.
   */
  private ZipInputStream hierarchyZipInStream;
  /**
   * Current hierarchy entry on import, shared by all import methods: each import step leaves it on
   * the entry of the next item, and the fetch helpers decide how many entries an item consumes.
   */
  private ZipEntry zipEntry;
  /**
   * Raw and zip streams of metaData.zip on import, kept as fields so the finally block of
   * importFolderAndDocs can close them.
   */
  private InputStream metaDataInStream = null;
  private ZipInputStream metaDataZipInStream = null;

  private String repositoryId = null;
  private String tenant = null;
  private RepositoryDao repDao = null;
  private MongoService mongoService = null;
  private TypeCache typeCache = null;
  private EcmContext context = null;

  /**
   * Import flags: stableIds keeps source object and series ids, changeRoot copies owner,
   * description, tags and ACL onto the target root, merge turns id and name conflicts into skips
   * or reuse instead of failures, conflictReport writes conflicts.zip, importTypes creates the
   * exported custom types.
   */
  private boolean stableIds = false;
  private boolean changeRoot = false;
  private boolean merge = false;
  private boolean conflictReport = false;
  private boolean importTypes = false;

  /**
   * Set only for export into a folder of another repository; a non-null targetFolder makes export
   * upload each finished zip part there and delete the local file.
   */
  private String targetRepositoryId = null;
  private MongoService targetMongoService = null;
  private EcmContext targetContext = null;
  private ObjectDataMongo targetFolder = null;

  /**
   * Set only for import from a folder of another repository; the map holds names and ids of that
   * folder's children so the docs parts and metaData.zip can be found by name.
   */
  private String sourceRepositoryId = null;
  private MongoService sourceMongoService = null;
  private EcmContext sourceContext = null;
  private ObjectDataMongo sourceFolder = null;
  private HashMap<String, String> sourceChildrenNameIdMap = null;

  /**
   * Change token of this job's block entry; refresh and unblock calls pass it.
   */
  private String changeToken = null;
  private long lastBlockRefreshTime;

  private ImportState importState = new ImportState();
  /**
   * Count of JSON objects already written, so each object after the first gets a leading comma and
   * the array stays valid.
   */
  private int metaDataCounter = 0;
  /**
   * Size limit passed to SplitOutputStream; replaced by setDataForExport.
   */
  private long splitSizeInBytes = 1000;

  /**
   * Chooses the branch in run; setDataForExport sets it to true and setDataForImport to false.
   */
  private boolean isExport = true;
  /**
   * Local folder holding the zip files; for import from another repository it is instead the path
   * of the source folder in that repository.
   */
  private Path mainPath;
  /**
   * Job identifier returned to the caller and passed with the block and history entries, so
   * getTransportJobState can find the job.
   */
  private String identifier = null;

  public TransportServiceEcm() {
    super("TransportServiceEcm");
  }

  /**
   * Builds the repository access objects on an admin context that carries the master counter and
   * is flagged as a transport context; both arguments are required.
   */
  public TransportServiceEcm(String repositoryId, String tenant) {
    this();

    if ((repositoryId == null) || (tenant == null)) {
      throw Tracer.createInvalidArgumentException("parameter is null", repositoryId, null, null);
    }

    // we need the master counter
    this.context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);

    // mark transport
    context.setTranportContext(true);

    this.repositoryId = repositoryId;
    this.tenant = tenant;
    this.repDao = RepositoryDao.getRepositoryDao(context, repositoryId);
    this.mongoService = new MongoService(context);
    // This cache is what JSONConverter uses to know property types when writing and reading
    // metadata.
    this.typeCache = new ServerTypeCacheImpl(repDao.getRepositoryId(),
        mongoService);
  }

  /**
   * Variant for jobs working on a given folder path; the path is required.
   */
  public TransportServiceEcm(String repositoryId, String tenant, Path mainPath) {
    this(repositoryId, tenant);

    if (mainPath == null) {
      throw Tracer.createInvalidArgumentException("parameter is null", repositoryId, null, null);
    }

    this.mainPath = mainPath;
  }

  /**
   * Starts an export job with a fresh ObjectId string as identifier, which the caller uses to poll
   * the job; the files go into mainPath.
   */
  public String setDataForExport(long splitSizeInBytes) {
    this.isExport = true;
    this.identifier = ObjectId.get().toString();
    this.splitSizeInBytes = splitSizeInBytes;

    return this.identifier;
  }

  /**
   * Export into a document folder of another tenant repository: files are written to a fresh
   * temporary folder first and then uploaded as documents. Rejects nulls, identical source and
   * target, split sizes above 10000000000 bytes, and a target path that is not a folder. The first
   * overload has already reset identifier and split size before these checks run.
   */
  public String setDataForExport(long splitSizeInBytes, String targetRepositoryId,
      String targetTenant, Path targetFolderPath) {
    setDataForExport(splitSizeInBytes);

    if ((targetRepositoryId == null) || (targetTenant == null) || (targetFolderPath == null)) {
      throw Tracer.createInvalidArgumentException("parameter is null", null, null, null);
    }

    if (this.repositoryId.equals(targetRepositoryId) && this.tenant.equals(targetTenant)) {
      throw Tracer.createInvalidArgumentException("source and target tenant repository are the same",
          null, null, null);
    }

    if (splitSizeInBytes > 10000000000L) {
      throw Tracer.createInvalidArgumentException("split size or more than 10 GB is not allowed", null,
          null, null);
    }

    // use tmp folder for export
    this.mainPath = Path.getPath(EcmConfig.getTmpDir(false).getPath()).add(
        "EXPORT_" + this.repositoryId + "_" + this.tenant + System.currentTimeMillis());

    this.targetRepositoryId = targetRepositoryId;
    this.targetContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(targetTenant);
    this.targetMongoService = new MongoService(this.targetContext);
    this.targetFolder = (ObjectDataMongo) this.targetMongoService.getObjectByPath(this.targetRepositoryId,
        targetFolderPath.getPath(), null, null, null, null, null, null, null);

    if (!this.targetFolder.isFolder()) {
      throw Tracer.createInvalidArgumentException("target is not a folder", null, null, null);
    }

    return this.identifier;
  }

  /**
   * Starts an import job reading its files from mainPath and records the import flags.
   */
  public String setDataForImport(boolean stableIds, boolean changeRoot, boolean merge,
      boolean conflictReport, boolean importTypes) {
    this.isExport = false;
    this.identifier = ObjectId.get().toString();
    this.stableIds = stableIds;
    this.changeRoot = changeRoot;
    this.merge = merge;
    this.conflictReport = conflictReport;
    this.importTypes = importTypes;

    return this.identifier;
  }

  /**
   * Import from a folder of another tenant repository: mainPath names that folder, whose direct
   * children must include metaData.zip and the docs parts. Rejects nulls and importing a
   * repository into itself.
   */
  public String setDataForImport(String sourceRepositoryId, String sourceTenant, boolean stableIds,
      boolean changeRoot, boolean merge, boolean conflictReport, boolean importTypes) {
    setDataForImport(stableIds, changeRoot, merge, conflictReport, importTypes);

    if ((sourceRepositoryId == null) || (sourceTenant == null)) {
      throw Tracer.createInvalidArgumentException("parameter is null", null, null, null);
    }

    if (this.repositoryId.equals(sourceRepositoryId) && this.tenant.equals(sourceTenant)) {
      throw Tracer.createInvalidArgumentException("source and target tenant repository are the same",
          null, null, null);
    }

    this.sourceRepositoryId = sourceRepositoryId;
    this.sourceContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(sourceTenant);
    this.sourceMongoService = new MongoService(this.sourceContext);
    this.sourceFolder = (ObjectDataMongo) this.sourceMongoService.getObjectByPath(this.sourceRepositoryId,
        this.mainPath.toString(), null, null, null, null, null, null, null);

    if (!this.sourceFolder.isFolder()) {
      throw Tracer.createInvalidArgumentException("source is not a folder", null, null, null);
    }

    this.sourceChildrenNameIdMap = new HashMap<String, String>();

    // Children are read once here; a later child with an already seen name replaces the earlier
    // one in the map.
    ObjectInFolderList children = this.sourceMongoService.getChildren(this.sourceRepositoryId,
        this.sourceFolder.getId(), null, null, null, null, null, null, null, null, null);
    List<ObjectInFolderData> objects = children.getObjects();
    for (ObjectInFolderData objectInFolderData : objects) {
      ObjectDataMongo objectData = (ObjectDataMongo) objectInFolderData.getObject();
      this.sourceChildrenNameIdMap.put((String) objectData.getFirstValueOrNull(PropertyIds.NAME),
          objectData.getId());
    }

    return this.identifier;
  }

  /**
   * Runs the mode set earlier; exceptions are only logged here, while failures after the block was
   * taken are already recorded in the history by exportData or importData.
   */
  @Override
  public void run() {
    try {
      if (this.isExport) {
        exportData();
      } else {
        importData();
      }
    } catch (Exception e) {
      AbstractTracer.logError(logger, "TransportServiceEcm.run", e, this.repositoryId, this.context);
    }
  }

  /**
   * Takes the repository block, exports, and releases the block also on failure. Cleanup runs
   * after unblocking: with a target folder the remaining files are uploaded only if the export
   * succeeded, and the temporary folder is removed in any case. success becomes true only when
   * export and upload both finished, and the history entry is written last.
   */
  public void exportData() {
    boolean success = false;

    RepositorySyncEntryMongo copyOfEntry = MongoDbRepositorySyncHelper.blockForTenantRepo(
        this.repositoryId, this.tenant, this.identifier,
        MongoDbRepositorySyncHelper.SUBTYPE_EXPORT, this.context);

    try {
      boolean tmpSuccess = false;
      this.changeToken = copyOfEntry.getChangeToken();
      this.lastBlockRefreshTime = System.currentTimeMillis();
      try {
        try {
          exportDataPrivate();
          tmpSuccess = true;
        } finally {
          MongoDbRepositorySyncHelper.unblockForTenantRepo(this.repositoryId, this.tenant,
              this.changeToken, this.context);
        }
      } finally {
        if (this.targetFolder != null) {
          copyToTargetFolderAndDelete(tmpSuccess);

          success = tmpSuccess;
        } else {
          success = tmpSuccess;
        }
      }
    } finally {
      MongoDbTransportHistoryHelper.insert(copyOfEntry, success, this.context);
    }
  }

  /**
   * Uploads the files of a successful export, then deletes each file in the folder and the folder
   * itself, also when the upload failed; deletion looks only one level deep, and export writes
   * only files directly into this folder.
   */
  private void copyToTargetFolderAndDelete(boolean successBefore) {
    File folder = new File(this.mainPath.toString());

    if (folder.exists()) {
      try {
        if (successBefore) {
          createTargetDocumentsAndDelete(folder);
        }
      } finally {
        File[] children = folder.listFiles();
        if (children != null) {
          for (File child : children) {
            child.delete();
          }
        }

        folder.delete();
      }
    }
  }

  private void createTargetDocumentsAndDelete(File folder) {
    File[] children = folder.listFiles();
    if (children != null) {
      for (File child : children) {
        createTargetDocumentAndDelete(child);
      }
    }
  }

  /**
   * Uploads one local file as a plain cmis:document named like the file into the target folder,
   * then deletes it. The content stream carries no file name, length or MIME type; a missing file
   * becomes a CmisRuntimeException, and the file is kept when createDocument throws.
   */
  private void createTargetDocumentAndDelete(File child) {
    PropertiesMongo props = new PropertiesMongo();
    props.setProperty(DefaultPropertyFactory.createNameProp(child.getName()));
    props.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value()));

    InputStream inStream = null;
    try {
      inStream = new BufferedInputStream(new FileInputStream(child.getPath()));
      ContentStreamImpl contentStream = new ContentStreamImpl(null, null, null, inStream);
      this.targetMongoService.createDocument(this.targetRepositoryId, props, this.targetFolder.getId(),
          contentStream, null, null, null, null, null);
    } catch (FileNotFoundException e) {
      throw Tracer.createCmisRuntimeException("export failed", this.repositoryId, this.context, e, logger);
    } finally {
      EcmUtils.close(inStream);
    }

    child.delete();
  }

  /**
   * Writes the whole export into mainPath. The folder is created if needed and must be empty, so
   * docs parts and metaData.zip of this run cannot mix with older files. Type definitions go first
   * under /TYPES because import reads type entries until the first other entry; the hierarchy
   * follows. Any exception is wrapped into a CmisRuntimeException.
   */
  protected void exportDataPrivate() {
    ZipOutputStream zipHierarchyOutStream = null;
    try {
      File folder = new File(this.mainPath.getPath());
      folder.mkdirs();
      if (!folder.isDirectory()) {
        throw new CmisInvalidArgumentException(this.mainPath.getPath()
            + " is a file and not a folder");
      }
      File[] files = folder.listFiles();
      if ((files != null) && (files.length > 0)) {
        throw new CmisInvalidArgumentException("The export folder " + this.mainPath.getPath()
            + " is not empty");
      }

      // start zipping hierarchy and data
      this.zipSplitOutStream = new SplitOutputStream(folder, DOCS, ZIP, this.splitSizeInBytes);
      zipHierarchyOutStream = new ZipOutputStream(this.zipSplitOutStream);

      // types
      List<TypeDefinition> typeDefinitions = this.repDao.getTypeDefinitions();
      Path typesPath = Path.getPath(TYPES);
      for (TypeDefinition typeDefinition : typeDefinitions) {
        addZipEntry(typeDefinition, typesPath.add(typeDefinition.getId() + JSON),
            zipHierarchyOutStream);
      }

      // export hierarchy and data
      refreshBlockForExport();
      exportHierarchy(zipHierarchyOutStream);

      // close zip
      zipHierarchyOutStream.finish();
    } catch (Exception e) {
      throw Tracer.createCmisRuntimeException("exportData", this.repositoryId, this.context, e, logger);
    } finally {
      // Closing the zip stream also closes the split stream below it; the split stream is closed
      // alone only when the zip stream was never created.
      if (zipHierarchyOutStream != null) {
        EcmUtils.close(zipHierarchyOutStream);
      } else if (this.zipSplitOutStream != null) {
        EcmUtils.close(this.zipSplitOutStream);
      }
    }
  }

  /**
   * Writes metaData.zip next to the docs parts as one deflated entry holding a JSON array, then
   * walks the tree from the root folder, which is loaded with its ACL so the ACL lands in the
   * metadata.
   */
  private void exportHierarchy(ZipOutputStream zipHierarchyOutStream)
      throws FileNotFoundException, IOException {
    FileOutputStream metaDataOutStream = null;
    ZipOutputStream zipMetaDataOutStream = null;
    try {
      // add meta data zip
      Path metaDataPath = this.mainPath.add(META_DATA_ZIP_FILE_NAME);
      File file = new File(metaDataPath.getPath());
      // An existing metaData.zip stops the export instead of being overwritten.
      if (file.exists()) {
        throw new IOException("File '" + file.getName() + "' already exists!");
      }
      metaDataOutStream = new FileOutputStream(file);
      zipMetaDataOutStream = new ZipOutputStream(metaDataOutStream);

      // add metaData entry
      ZipEntry zipEntry = new ZipEntry(META_DATA_ENTRY);
      zipEntry.setMethod(ZipOutputStream.DEFLATED);
      zipMetaDataOutStream.putNextEntry(zipEntry);
      addMetaDataEntry("[", zipMetaDataOutStream);

      // get object data of root folder
      Path docsRootPath = Path.getPath(DATA);
      boolean includeAcls = true;
      ObjectDataMongo folderObject = (ObjectDataMongo) this.mongoService.getObjectByPath(
          this.repDao.getRepositoryId(), "/", null, Boolean.FALSE, null, null, null, includeAcls, null);

      // export folder and docs
      refreshBlockForExport();
      exportFolderAndDocs(docsRootPath, folderObject, zipHierarchyOutStream, zipMetaDataOutStream, 0);

      // end metaData and close zip
      addMetaDataEntry("]", zipMetaDataOutStream);
      zipMetaDataOutStream.closeEntry();
      zipMetaDataOutStream.finish();
    } finally {
      if (zipMetaDataOutStream != null) {
        EcmUtils.close(zipMetaDataOutStream);
      } else if (metaDataOutStream != null) {
        EcmUtils.close(metaDataOutStream);
      }
    }
  }

  /**
   * Walks the folder tree depth first and pre-order: the folder's own entry and metadata come
   * before its children, which the import's folder stack relies on. The root has depth 0 and each
   * level adds one; a depth above Const.MAX_HIERARCHY_DEPTH is logged and rejected. Example: root
   * R with subfolder A holding x.txt gives /DATA/R/, /DATA/R/A/ and /DATA/R/A/x.txt.
   */
  private void exportFolderAndDocs(Path parentPath, ObjectDataMongo folderObject,
      ZipOutputStream zipHierarchyOutStream, ZipOutputStream zipMetaDataOutStream, int depth)
      throws IOException {

    if (depth > Const.MAX_HIERARCHY_DEPTH) {
      String message = "Depth too large for object path: " + depth;
      Tracer.logWarning(logger, message, null, this.repDao.getRepositoryId(),
          this.repDao.getContext());

      throw Tracer.createInvalidArgumentException(message, this.repDao.getRepositoryId(),
          this.repDao.getContext(), null);
    }

    // export folder
    exportFolder(parentPath, folderObject, zipHierarchyOutStream, zipMetaDataOutStream);

    // for all children
    ObjectInFolderListMongo children = this.repDao.getChildren(folderObject.getId(), null, null,
        false, null, null, null);
    List<ObjectInFolderData> childObjects = children.getObjects();

    if (childObjects != null) {
      String folderName = (String) folderObject.getFirstValueOrNull(PropertyIds.NAME);

      for (ObjectInFolderData objectInFolderData : childObjects) {
        // Renewing once per child keeps the block alive through long folders; the sync helper is
        // only called when more than five minutes have passed.
        refreshBlockForExport();

        ObjectDataMongo nextChild = (ObjectDataMongo) objectInFolderData.getObject();
        if (nextChild.isFolder()) {
          // folder => call recursively
          exportFolderAndDocs(parentPath.add(folderName), nextChild, zipHierarchyOutStream,
              zipMetaDataOutStream, depth + 1);
        } else {
          // document => e.g. version series
          exportDocument(parentPath.add(folderName), nextChild, zipHierarchyOutStream,
              zipMetaDataOutStream);
        }
      }
    }
  }

  /**
   * Adds an empty directory entry for the folder, the trailing slash marking a directory in zip,
   * and the folder's metadata with the path of its parent folder.
   */
  private void exportFolder(Path parentPath, ObjectDataMongo folderObject,
      ZipOutputStream zipHierarchyOutStream, ZipOutputStream zipMetaDataOutStream) throws IOException {

    // add new folder to hierarchy zip
    String folderName = (String) folderObject.getFirstValueOrNull(PropertyIds.NAME);
    Path newPath = parentPath.add(folderName);

    ZipEntry zipEntry = new ZipEntry(newPath.getPath() + "/");
    zipHierarchyOutStream.putNextEntry(zipEntry);
    zipHierarchyOutStream.closeEntry();

    // add meta data
    addMetaDataEntry(folderObject, parentPath, zipMetaDataOutStream);
  }

  /**
   * A document flagged as latest version exports its whole version series; any other document,
   * including one without the flag, exports only itself with its content.
   */
  private void exportDocument(Path parentPath, ObjectDataMongo docObject,
      ZipOutputStream zipHierarchyOutStream, ZipOutputStream zipMetaDataOutStream) throws IOException {

    String docName = (String) docObject.getFirstValueOrNull(PropertyIds.NAME);
    Path newPath = parentPath.add(docName);
    // The flag is read from the object's original data rather than through getFirstValueOrNull.
    Boolean isLatestVersion = (Boolean) docObject.getFirstValueOrNullOnlyOriginalData(PropertyIds.IS_LATEST_VERSION);

    if (Boolean.TRUE.equals(isLatestVersion)) {
      exportVersionsAndPwc(newPath, docObject, zipHierarchyOutStream, zipMetaDataOutStream);
    } else {
      exportCurrentVersion(newPath, docObject, zipHierarchyOutStream, zipMetaDataOutStream);
    }
  }

  /**
   * Writes all versions of a series, oldest first, into the hierarchy zip and the metadata; CMIS
   * getAllVersions lists newest first, so the loop runs from the end. Each distinct content goes
   * in once: latest content at the /DATA path, older content under /VERSIONS with numbered names,
   * empty markers where a version reuses content. Example for v1 with c1, v2 with c1, v3 latest
   * with c2 and a working copy with c2: 1_version, 2_version_contentNotChanged, /DATA content,
   * PWC_contentNotChanged.
   */
  private void exportVersionsAndPwc(Path path, ObjectDataMongo latestVersion,
      ZipOutputStream zipHierarchyOutStream, ZipOutputStream zipMetaDataOutStream) throws IOException {
    // collect all versions
    String versionSeriesId = (String) latestVersion.getFirstValueOrNull(PropertyIds.VERSION_SERIES_ID);
    String changeTokenBefore = (String) latestVersion.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);
    boolean includeAcl = true;
    List<ObjectData> allVersions = this.mongoService.getAllVersions(this.repDao.getRepositoryId(),
        null, versionSeriesId, null, null, includeAcl, null);

    // take the latest version from the loaded versions
    latestVersion = refreshLatestVersion(allVersions);
    // check if during our handling the versionSeries changed in contrast to the start
    checkIfVersionSeriesChanged(versionSeriesId, changeTokenBefore);

    // content id of latest version
    String currentVersionContentId = (String) latestVersion.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
    Path contentPath = null;

    // add all versions
    Path versionsPath = Path.getPath(VERSIONS + path.getPath());
    // Numbers versions from 1 for the oldest; it advances for every version, including those that
    // only get a marker.
    int counter = 1;
    String contentIdBefore = null;

    for (int i = allVersions.size() - 1; i >= 0; i--) {
      ObjectDataMongo nextObjectData = (ObjectDataMongo) allVersions.get(i);
      String nextContentId = (String) nextObjectData.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);
      Boolean isPwc = (Boolean) nextObjectData.getFirstValueOrNull("sap:ispwc");
      Boolean isLatestVersion = (Boolean) nextObjectData.getFirstValueOrNull(PropertyIds.IS_LATEST_VERSION);

      // No content: an empty entry keeps one hierarchy entry per version, and contentPath is
      // cleared.
      if (nextContentId == null) {
        contentPath = null;

        if (Boolean.TRUE.equals(isLatestVersion)) {
          // no content in latest version
          addZipEntry("", path, zipHierarchyOutStream);
        } else if (Boolean.TRUE.equals(isPwc)) {
          addZipEntry("", versionsPath.add("PWC_noContent"), zipHierarchyOutStream);
        } else {
          addZipEntry("", versionsPath.add(counter + ("_version_noContent")), zipHierarchyOutStream);
        }
      } else if (nextContentId.equals(contentIdBefore)) {
        // we have a version series where the contentId did not change
        if (!Boolean.TRUE.equals(isLatestVersion)) {
          // for latest version the file already exists with this contentId, so no more
          // content stream necessary
          // but for PWC we still add a file to say "content not changed"
          if (Boolean.TRUE.equals(isPwc)) {
            addZipEntry("", versionsPath.add("PWC_contentNotChanged"), zipHierarchyOutStream);
          } else {
            // we add no content for another version and however explain this with a new file
            addZipEntry("", versionsPath.add(counter + ("_version_contentNotChanged")),
                zipHierarchyOutStream);
          }
        }
      } else if (nextContentId.equals(currentVersionContentId)) {
        // use latest version path
        contentPath = path;
        addContent(nextObjectData, contentPath, zipHierarchyOutStream);

        if (!Boolean.TRUE.equals(isLatestVersion)) {
          // we add no content for this version and however explain this with a new file
          addZipEntry("", versionsPath.add(counter + ("_version_contentAsLastVersion")),
              zipHierarchyOutStream);
        }
      } else {
        // get content stream of old version
        InputStream content = this.repDao.findContent(nextContentId, null, null, null);

        if ((isPwc != null) && isPwc) {
          // PWC
          contentPath = versionsPath.add("PWC");
        } else {
          contentPath = versionsPath.add(counter + "_version");
        }

        BigInteger contentStreamLength = (BigInteger) nextObjectData.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
        addZipEntry(content, contentPath, contentStreamLength, zipHierarchyOutStream);
      }

      // The content id is replaced by the exported path, so versions sharing content share that
      // path and import compares ids instead of reading files; in the example above, v2 points to
      // the 1_version path.
      if (nextContentId != null) {
        // add exported path to objectData in here and also to object data for DATA:
        // otherwise during import we do not know if the previous versions are really the
        // same by contentId so we would have to load files just to compare contents
        nextObjectData.setProperty(DefaultPropertyFactory.createContentStreamIdProp(contentPath.getPath()));
      }

      // add to meta data
      addMetaDataEntry(nextObjectData, path.removeName(), zipMetaDataOutStream);

      counter++;
      contentIdBefore = nextContentId;
    }
  }

  /**
   * Compares the change token of the series' latest version now with the token read before the
   * versions were loaded; any difference throws.
   */
  private void checkIfVersionSeriesChanged(String versionSeriesId, String changeTokenBefore) {
    PropertiesMongo propsAfter = (PropertiesMongo) this.mongoService.getPropertiesOfLatestVersion(
        this.repDao.getRepositoryId(), null, versionSeriesId, null, null, null);

    String changeTokenAfter = (String) propsAfter.getFirstValueOrNull(PropertyIds.CHANGE_TOKEN);
    if (!changeTokenAfter.equals(changeTokenBefore)) {
      throw Tracer.createCmisRuntimeException("Version series modified during export: " + versionSeriesId,
          this.repDao.getRepositoryId(), this.repDao.getContext(), null, logger);
    }
  }

  /**
   * Returns the first loaded version flagged as latest, or null when none is.
   */
  private ObjectDataMongo refreshLatestVersion(List<ObjectData> allVersions) {
    ObjectDataMongo latestVersion = null;
    for (ObjectData next : allVersions) {
      ObjectDataMongo nextMongo = (ObjectDataMongo) next;
      Boolean isLatestVersion = (Boolean) nextMongo.getFirstValueOrNull(PropertyIds.IS_LATEST_VERSION);
      if (Boolean.TRUE.equals(isLatestVersion)) {
        latestVersion = nextMongo;
        break;
      }
    }

    return latestVersion;
  }

  /**
   * Exports one document without its series: content, or an empty entry, at its /DATA path plus
   * its metadata.
   */
  private void exportCurrentVersion(Path path, ObjectDataMongo docObject,
      ZipOutputStream zipHierarchyOutStream, ZipOutputStream zipMetaDataOutStream) throws IOException {

    // add document content stream to hierarchy zip
    addContent(docObject, path, zipHierarchyOutStream);

    // add meta data
    addMetaDataEntry(docObject, path.removeName(), zipMetaDataOutStream);
  }

  /**
   * Gives each document exactly one /DATA entry: its content copied from the store when it has a
   * non-blank content id, else an empty entry.
   */
  private void addContent(ObjectDataMongo docObject, Path path, ZipOutputStream zipHierarchyOutStream)
      throws IOException {

    String contentId = (String) docObject.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);

    if ((contentId != null) && !contentId.trim().isEmpty()) {
      BigInteger contentStreamLength = (BigInteger) docObject.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);

      InputStream content = this.repDao.findContent(contentId, null, null, null);
      addZipEntry(content, path, contentStreamLength, zipHierarchyOutStream);

      // add exported path to objectData in here and also to object data for VERSIONS:
      // otherwise during import we do not know if the versions and the latest version
      // are really the same by contentId so we would have to load files just to compare
      // contents
      docObject.setProperty(DefaultPropertyFactory.createContentStreamIdProp(path.getPath()));
    } else {
      // no content: add an empty entry
      addZipEntry("", path, zipHierarchyOutStream);
    }
  }

  /**
   * Serializes one object into the metadata array. A document with content but no content file
   * name gets its name as file name, so import can build a named content stream. The parent path
   * key is added after conversion.
   */
  private void addMetaDataEntry(ObjectDataMongo objectData, Path parentPath,
      ZipOutputStream zipMetaDataOutStream) throws IOException {

    // make sure we have a file name for the content stream
    String contentId = (String) objectData.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_ID);

    if (contentId != null) {
      String fileName = (String) objectData.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_FILE_NAME);

      if (fileName == null) {
        fileName = (String) objectData.getFirstValueOrNull(PropertyIds.NAME);
        objectData.setProperty(DefaultPropertyFactory.createContentStreamFileNameProp(fileName));
      }
    }

    // convert objectData to JSON
    JSONObject entry = JSONConverter.convert(objectData, this.typeCache,
        JSONConverter.PropertyMode.OBJECT, true, DateTimeFormat.SIMPLE);

    // add parent path
    entry.put(KEY_PARENT_PATH, parentPath.getPath());

    // add entry to zip
    if (this.metaDataCounter == 0) {
      addMetaDataEntry(entry.toString(), zipMetaDataOutStream);
    } else {
      addMetaDataEntry(",\n\n\n" + entry.toString(), zipMetaDataOutStream);
    }
    this.metaDataCounter++;
  }

  /**
   * Writes UTF-8 bytes into the entry currently open in metaData.zip, with no separator added.
   */
  private void addMetaDataEntry(String infoString, ZipOutputStream zipMetaDataOutStream)
      throws IOException {
    byte[] bytes = infoString.getBytes("UTF-8");
    zipMetaDataOutStream.write(bytes);
  }

  /**
   * Stores a type definition as its JSON text in its own hierarchy entry named after the type id,
   * e.g. /TYPES/cmis:document.json.
   */
  private void addZipEntry(TypeDefinition typeDefinition, Path path,
      ZipOutputStream zipHierarchyOutStream) throws IOException {
    JSONObject entry = JSONConverter.convert(typeDefinition, DateTimeFormat.SIMPLE);
    addZipEntry(entry.toString(), path, zipHierarchyOutStream);
  }

  /**
   * Writes a whole string as one deflated entry; the empty string gives the zero-length entries
   * used for missing content and for version markers. The compression level is whatever the last
   * content entry set.
   */
  private void addZipEntry(String infoString, Path path, ZipOutputStream zipHierarchyOutStream)
      throws IOException {

    byte[] bytes = infoString.getBytes("UTF-8");

    ZipEntry zipEntry = new ZipEntry(path.getPath());
    zipEntry.setMethod(ZipOutputStream.DEFLATED);

    zipHierarchyOutStream.putNextEntry(zipEntry);
    zipHierarchyOutStream.write(bytes);
    zipHierarchyOutStream.closeEntry();
  }

  /**
   * Copies a stream into one entry and closes the stream. Content the store marks as not
   * compressible, with a known length of at least one byte, is stored without compression and
   * everything else at the best level; setLevel applies to entries started afterwards, so it must
   * come before putNextEntry.
   */
  private void addZipEntry(InputStream infoStream, Path repInfoPath, BigInteger contentStreamLength,
      ZipOutputStream zipHierarchyOutStream) throws IOException {

    ZipEntry zipEntry = new ZipEntry(repInfoPath.getPath());

    if ((infoStream instanceof StoreInputStream) && (contentStreamLength != null)
        && (contentStreamLength.compareTo(BigInteger.ONE) >= 0)
        && !((StoreInputStream) infoStream).isCompressible()) {
      // disable compression
      zipHierarchyOutStream.setLevel(Deflater.NO_COMPRESSION);
    } else {
      // enable compression
      zipHierarchyOutStream.setLevel(Deflater.BEST_COMPRESSION);
    }

    zipHierarchyOutStream.putNextEntry(zipEntry);

    try {
      int bytesRead;
      byte[] buffer = new byte[65536];
      // read returns -1 at the end of the stream, which ends the copy.
      while ((bytesRead = infoStream.read(buffer)) > 0) {
        zipHierarchyOutStream.write(buffer, 0, bytesRead);
      }
    } finally {
      EcmUtils.close(infoStream);
    }

    zipHierarchyOutStream.closeEntry();

    // When exporting into a target folder, each part finished so far is uploaded and deleted at
    // once; clearing the list keeps a part from being uploaded twice.
    if (this.targetFolder != null) {
      List<File> createdFiles = this.zipSplitOutStream.getCreatedFiles();
      for (File file : createdFiles) {
        createTargetDocumentAndDelete(file);
      }

      createdFiles.clear();
    }
  }

  /**
   * Takes the repository block, imports, then releases the block and records the outcome, both
   * also on failure. When taking the block fails nothing is recorded.
   */
  public void importData() {
    RepositorySyncEntryMongo copyOfEntry = MongoDbRepositorySyncHelper.blockForTenantRepo(
        this.repositoryId, this.tenant, this.identifier,
        MongoDbRepositorySyncHelper.SUBTYPE_IMPORT, this.context);

    this.changeToken = copyOfEntry.getChangeToken();
    this.lastBlockRefreshTime = System.currentTimeMillis();

    boolean success = false;
    try {
      importDataPrivate();
      success = true;
    } finally {
      try {
        MongoDbRepositorySyncHelper.unblockForTenantRepo(this.repositoryId, this.tenant,
            this.changeToken, this.context);
      } finally {
        MongoDbTransportHistoryHelper.insert(copyOfEntry, success, this.context);
      }
    }
  }

  /**
   * Opens the joined docs parts, from mainPath or from the source repository folder, as one zip
   * stream. Type entries are read first, then the tree is imported from the metadata while the
   * hierarchy stream sits on the first non-type entry. The conflict entry is finished only on
   * success, but the streams are closed in every case. Any exception is wrapped into a
   * CmisRuntimeException.
   */
  protected void importDataPrivate() {
    InputStream hierarchyJoinInStream = null;
    FileOutputStream conflictsOutStream = null;
    try {
      File folder = new File(this.mainPath.getPath());

      // open join of docs.zip & others
      if (this.sourceFolder == null) {
        hierarchyJoinInStream = new JoinInputStream(folder, DOCS, ZIP);
      } else {
        hierarchyJoinInStream = new JoinInputStreamMongo(this.sourceMongoService,
            this.sourceRepositoryId, this.sourceChildrenNameIdMap, DOCS, ZIP);
      }

      this.hierarchyZipInStream = new ZipInputStream(hierarchyJoinInStream);

      // create conflict report
      if (this.conflictReport) {
        // start zipping conflicts
        Path conflictsPath = this.mainPath.add(CONFLICTS_ZIP_FILE_NAME);
        conflictsOutStream = new FileOutputStream(conflictsPath.getPath());
        this.zipConflictsOutStream = new ZipOutputStream(conflictsOutStream);

        ZipEntry zipEntry = new ZipEntry(CONFLICTS_ENTRY);
        zipEntry.setMethod(ZipOutputStream.DEFLATED);
        zipConflictsOutStream.putNextEntry(zipEntry);
      }

      // types
      List<AbstractTypeDefinitionMongo> typeDefsMongo = new ArrayList<AbstractTypeDefinitionMongo>();

      // Type entries are always read, even when importTypes is false, because they have to be
      // passed before the hierarchy; the loop leaves this.zipEntry on the root folder's entry, and
      // predefined types are never collected.
      while (true) {
        this.zipEntry = this.hierarchyZipInStream.getNextEntry();
        if (this.zipEntry.getName().startsWith(TYPES)) {
          TypeDefinition typeDef = readTypeDefFromJSON(this.repositoryId, this.hierarchyZipInStream);
          if (!TypeDefinitionFactoryEcm.isPredefinedType(typeDef.getId())) {
            typeDefsMongo.add(AbstractTypeDefinitionMongo.toInternal(typeDef));
          }
        } else {
          break;
        }
      }

      // Only custom types are created: the repository's TypeCache prepares the list, each type is
      // created, and the metadata indexes are ensured afterwards. That TypeCache is written fully
      // qualified because the simple name refers to the OpenCMIS import.
      if (this.importTypes && !typeDefsMongo.isEmpty()) {
        TenantInfoMongo tenantInfo = this.repDao.getCacheInfo().getTenantInfo();

        List<AbstractTypeDefinitionMongo> typeDefsForImport = com.sap.ecm.gateway.mongo.db.TypeCache.getInstance().provideForImport(
            this.repDao.getRepositoryId(), tenantInfo, typeDefsMongo, this.repDao.getContext());
        for (AbstractTypeDefinitionMongo mutableTypeDef : typeDefsForImport) {
          com.sap.ecm.gateway.mongo.db.TypeCache.getInstance().createType(this.repositoryId, tenantInfo, mutableTypeDef, false,
              this.context);
        }
        this.repDao.ensureIndexMetaData(false);
      }

      // import hierarchy and data
      importFolderAndDocs();

      // close conflicts report
      if (this.conflictReport) {
        this.zipConflictsOutStream.closeEntry();
        this.zipConflictsOutStream.finish();
      }
    } catch (Exception e) {
      throw Tracer.createCmisRuntimeException("TransportServiceEcm.importData", this.repositoryId,
          this.repDao.getContext(), e, logger);
    } finally {
      // Closing the zip stream also closes the joined stream below it.
      if (this.hierarchyZipInStream != null) {
        EcmUtils.close(this.hierarchyZipInStream);
      } else if (hierarchyJoinInStream != null) {
        EcmUtils.close(hierarchyJoinInStream);
      }

      if (this.conflictReport) {
        if (this.zipConflictsOutStream != null) {
          EcmUtils.close(this.zipConflictsOutStream);
        } else if (conflictsOutStream != null) {
          EcmUtils.close(conflictsOutStream);
        }
      }
    }
  }

  /**
   * Opens metaData.zip, from mainPath or from the source folder's child of that name, moves to its
   * single entry and parses the JSON array in one streaming pass with a content handler built on
   * this service; importItem takes one parsed object map.
   */
  private void importFolderAndDocs() throws IOException, JSONParseException {
    try {
      // init for meta data zip
      if (this.sourceFolder == null) {
        Path metaDataPath = this.mainPath.add(META_DATA_ZIP_FILE_NAME);
        this.metaDataInStream = new FileInputStream(metaDataPath.getPath());
      } else {
        String objectId = this.sourceChildrenNameIdMap.get(META_DATA_ZIP_FILE_NAME);
        ContentStream contentStream = this.sourceMongoService.getContentStream(this.sourceRepositoryId,
            objectId, null, null, null, null);
        this.metaDataInStream = contentStream.getStream();
      }

      this.metaDataZipInStream = new ZipInputStream(this.metaDataInStream);
      this.zipEntry = this.metaDataZipInStream.getNextEntry();

      // we added a root JSON array - so no multiple JSONs one by one
      JSONParser parser = new JSONParser();
      InputStream metaDataInStream = this.metaDataZipInStream;
      Reader metaDataReader = new InputStreamReader(metaDataInStream, "UTF-8");
      ContentHandler contentHandler = new TransportServiceContentHandler(this);
      parser.parse(metaDataReader, contentHandler);
    } finally {
      if (this.metaDataZipInStream != null) {
        EcmUtils.close(this.metaDataZipInStream);
      } else if (this.metaDataInStream != null) {
        EcmUtils.close(this.metaDataInStream);
      }
    }
  }

  /**
   * Imports one metadata object. The parent path is taken out before conversion; the first object
   * is the root, objects without a series id are folders or unversioned documents, the rest are
   * versions. Keeping the object as sourceObjectBefore lets the next call see whether it continues
   * the same series, since export writes a series' versions one after another.
   */
  @SuppressWarnings("unchecked")
  void importItem(Map<String, Object> json) throws IOException {
    refreshBlockForImport();

    Path sourceParentPath = Path.getPath((String) json.get(KEY_PARENT_PATH));
    json.remove(KEY_PARENT_PATH);

    // convert json to objectData
    ObjectData sourceObject = JSONConverter.convertObject(json, this.typeCache);
    String versionSeriesId = (String) EcmUtils.firstValueOrNull(sourceObject, PropertyIds.VERSION_SERIES_ID);

    if (this.importState.isEmtpy()) {
      // starting
      importRoot(sourceParentPath, sourceObject);
    } else if (versionSeriesId == null) {
      importNoVersion(sourceParentPath, sourceObject);
    } else if (versionSeriesId != null) {
      // handling versions
      importVersion(sourceParentPath, sourceObject, versionSeriesId);
    }

    this.importState.setSourceObjectBefore(sourceObject);
  }

  /**
   * Renews the block only when more than 300000 ms passed since the last renewal; at 299999 ms
   * nothing happens.
   */
  private void refreshBlockForImport() {
    if ((System.currentTimeMillis() - this.lastBlockRefreshTime) > FIVE_MINUTES) {
      this.lastBlockRefreshTime = System.currentTimeMillis();
      MongoDbRepositorySyncHelper.refreshBlockForTenantRepo(this.repositoryId, this.tenant,
          this.changeToken, this.context);
    }
  }

  /**
   * Same rule as refreshBlockForImport, used during export.
   */
  private void refreshBlockForExport() {
    if ((System.currentTimeMillis() - this.lastBlockRefreshTime) > FIVE_MINUTES) {
      this.lastBlockRefreshTime = System.currentTimeMillis();
      MongoDbRepositorySyncHelper.refreshBlockForTenantRepo(this.repositoryId, this.tenant,
          this.changeToken, this.context);
    }
  }

  /**
   * Adds one version. If the previous item is of the same series, the last target version is
   * checked out as the item's owner or last modifier, updated with properties and content, and
   * checked in unless the item is a working copy, which stays checked out and gets the source ACL.
   * Otherwise a new document starts the series, named after the current hierarchy entry. Both
   * paths then move the stream past the entries the item owns.
   */
  private void importVersion(Path parentPath, ObjectData sourceObject, String versionSeriesId)
      throws IOException {
    this.importState.setToCorrectParent(parentPath);
    ObjectData sourceObjectBefore = this.importState.getSourceObjectBefore();

    String versionSeriesIdBefore = (String) EcmUtils.firstValueOrNull(sourceObjectBefore,
        PropertyIds.VERSION_SERIES_ID);
    String contentIdBefore = (String) EcmUtils.firstValueOrNull(sourceObjectBefore,
        PropertyIds.CONTENT_STREAM_ID);
    String contentId = (String) EcmUtils.firstValueOrNull(sourceObject, PropertyIds.CONTENT_STREAM_ID);
    Boolean isLastVersion = (Boolean) EcmUtils.firstValueOrNull(sourceObject, PropertyIds.IS_LATEST_VERSION);

    if ((versionSeriesIdBefore != null) && versionSeriesIdBefore.equals(versionSeriesId)) {
      // new version of existing version series
      if (!this.importState.isConflictOfVersionSeries()) {
        // The Holder starts with the previous version's id; checkOut and checkIn each replace its
        // value with the id of the object they produce, so later calls act on the working copy and
        // then on the new version.
        Holder<String> targetIdOfVersionBefore = new Holder<String>(this.importState.getTargetIdOfVersionBefore());
        Boolean isPwc = (Boolean) EcmUtils.firstValueOrNull(sourceObject, "sap:ispwc");

        // create mongoService for user
        EcmContext userContext = getUserContext(sourceObject, isPwc, sourceObjectBefore);
        MongoService userMongoService = new MongoService(userContext);

        // check out the previous version
        userMongoService.checkOut(this.repDao.getRepositoryId(), targetIdOfVersionBefore, null, null);

        // update properties
        PropertiesMongo retentionAndHoldProps = updateProps(userMongoService, targetIdOfVersionBefore,
            sourceObject, sourceObjectBefore, isPwc);

        // set content
        setContent(userMongoService, targetIdOfVersionBefore, sourceObject, contentIdBefore, contentId);

        // check in if necessary
        if (!Boolean.TRUE.equals(isPwc)) {
          // new version is not a PWC
          userMongoService.checkIn(this.repDao.getRepositoryId(), targetIdOfVersionBefore, null, null,
              null, null, null, null, null, null);
          // The id after check-in becomes the version the next item checks out.
          this.importState.setTargetIdOfVersionBefore(targetIdOfVersionBefore.getValue());

          // apply retentions and holds, if there are any to apply
          if ((retentionAndHoldProps.getPropertiesAsReference() != null)
              && !retentionAndHoldProps.getPropertiesAsReference().isEmpty()) {
            userMongoService.updateProperties(this.repDao.getRepositoryId(), targetIdOfVersionBefore,
                null, retentionAndHoldProps, null);
          }
        } else {
          // new version is a PWC
          setAcls(userMongoService, targetIdOfVersionBefore, sourceObject);
        }
      }

      // Also runs for a skipped conflicting series, so the hierarchy stays aligned with the
      // metadata.
      fetchNextZipEntry(contentIdBefore, contentId, isLastVersion);
    } else {
      // create new version series - first object = very first version = latest version
      String lastVersionName = fetchNameOfLastVersion();
      this.importState.setLastVersionName(lastVersionName);

      Holder<Boolean> isNameOrIdConflict = new Holder<Boolean>(false);
      String targetDocId = null;

      // With stable ids an existing series id is a conflict: it is reported and fails the import,
      // or with merge marks the whole series as skipped.
      if (this.stableIds && this.repDao.objectExistsInDocCollection(versionSeriesId, true)) {
        addIdConflict(versionSeriesId, true);
        if (!this.merge) {
          throw new CmisConstraintException("Version series already exists: " + versionSeriesId);
        } else {
          isNameOrIdConflict.setValue(true);
        }
      } else {
        String parentId = this.importState.getLastTargetFolderId();
        targetDocId = addDocument(sourceObject, parentId, lastVersionName, isNameOrIdConflict);
      }

      // exactly one of conflict and created document must be present
      if (((isNameOrIdConflict.getValue() && (targetDocId != null)) || (!isNameOrIdConflict.getValue() && (targetDocId == null)))) {
        throw new CmisRuntimeException("Invalid state - should not happen");
      }

      this.importState.setConflictOfVersionSeries(isNameOrIdConflict.getValue());
      this.importState.setTargetIdOfVersionBefore(targetDocId);

      fetchNextZipEntry(isLastVersion);
    }
  }

  /**
   * Updates the checked-out object from the source item. A working copy takes all filtered
   * properties at once and returns an empty set. A version to be checked in keeps what
   * RetentionsAndHoldsHelper returns for after check-in and gets the series name, so each version
   * carries the name from the series' first hierarchy entry.
   */
  private PropertiesMongo updateProps(MongoService userMongoService, Holder<String> objectId,
      ObjectData sourceObject, ObjectData sourceObjectBefore, Boolean isPwc) {
    PropertiesMongo properties = filterPropertiesForUpdatePwc(sourceObjectBefore, sourceObject);

    if (Boolean.TRUE.equals(isPwc)) {
      userMongoService.updateProperties(this.repDao.getRepositoryId(), objectId, null, properties, null);
      return new PropertiesMongo();
    } else {
      PropertiesMongo resultProps = RetentionsAndHoldsHelper.removeRetentionsAndHolds(properties,
          userMongoService.getContext());
      String lastVersionName = this.importState.getLastVersionName();
      properties.setProperty(DefaultPropertyFactory.createNameProp(lastVersionName));
      userMongoService.updateProperties(this.repDao.getRepositoryId(), objectId, null, properties, null);
      return resultProps;
    }
  }

  /**
   * Moves past the entries of a series' first version: one entry normally, two when a non-latest
   * version sits on a /DATA entry, because export put a contentAsLastVersion marker after it.
   * Example: v1 sharing content with latest v2 stores /DATA/R/x.txt, then
   * /VERSIONS/DATA/R/x.txt/1_version_contentAsLastVersion.
   */
  private void fetchNextZipEntry(Boolean isLastVersion) throws IOException {
    // a non-latest version positioned on a DATA entry needs to skip that entry
    if (!Boolean.TRUE.equals(isLastVersion) && this.zipEntry.getName().startsWith(DATA)) {
      this.zipEntry = this.hierarchyZipInStream.getNextEntry();
    }

    this.zipEntry = this.hierarchyZipInStream.getNextEntry();
  }

  /**
   * Replaces the working copy's ACL, loaded with what it took over from the checked-out version,
   * by the source item's ACL: current entries are passed for removal and source entries for
   * adding.
   */
  private void setAcls(MongoService userMongoService, Holder<String> objectId, ObjectData objectData) {
    // get the current pwc with acl of last version
    ObjectData pwc = userMongoService.getObject(this.repDao.getRepositoryId(), objectId.getValue(), null,
        null, null, null, null, true, null);
    // prepare acls
    Acl removeAcl = pwc.getAcl();
    Acl addAcl = objectData.getAcl();

    userMongoService.applyAcl(this.repDao.getRepositoryId(), objectId.getValue(), addAcl, removeAcl,
        null, null);
  }

  /**
   * Mirrors the content change between two consecutive versions: content gone since the previous
   * version is deleted, a different id sets content from the current hierarchy entry with
   * overwrite, an unchanged id keeps what the checkout carried over. Export replaced ids by
   * exported paths, so equal ids mean the same exported file.
   */
  private void setContent(MongoService userMongoService, Holder<String> objectId, ObjectData objectData,
      String contentIdBefore, String contentId) {
    if (contentId == null) {
      if (contentIdBefore != null) {
        // the user is assumed to have access rights for the content
        userMongoService.deleteContentStream(this.repDao.getRepositoryId(), objectId, null, null);
      }
    } else if (!contentId.equals(contentIdBefore)) {
      // the user is assumed to have access rights for the content
      ContentStreamImpl contentStream = createContentStream(objectData);
      userMongoService.setContentStream(this.repDao.getRepositoryId(), objectId, true, null, contentStream, null);
    }
  }

  /**
   * Takes the document name from the current entry: /DATA/R/x.txt gives x.txt, and
   * /VERSIONS/DATA/R/x.txt/1_version gives x.txt too; any other entry throws.
   */
  private String fetchNameOfLastVersion() {
    String lastVersionName = null;
    String zipNameString = this.zipEntry.getName();
    if (zipNameString.startsWith(DATA)) {
      lastVersionName = Path.getPath(zipNameString).name().toString();
    } else if (zipNameString.startsWith(VERSIONS)) {
      lastVersionName = Path.getPath(zipNameString).removeName().name().toString();
    } else {
      // unexpected entry
      throw new CmisRuntimeException();
    }
    return lastVersionName;
  }

  /**
   * Moves past the entries of a later version: a non-latest version on a /DATA entry owns two
   * (content plus contentAsLastVersion marker), a latest version whose content id equals the
   * previous one owns none because export wrote nothing for it, and every other version owns one.
   */
  private void fetchNextZipEntry(String contentIdBefore, String contentId, Boolean isLastVersion)
      throws IOException {
    if (!Boolean.TRUE.equals(isLastVersion) && this.zipEntry.getName().startsWith(DATA)) {
      // a non-latest version positioned on a DATA entry skips two entries
      this.zipEntry = this.hierarchyZipInStream.getNextEntry();
      this.zipEntry = this.hierarchyZipInStream.getNextEntry();
    } else if ((contentId == null) || !Boolean.TRUE.equals(isLastVersion)
        || !contentId.equals(contentIdBefore)) {
      // no entry was written for a latest version with unchanged content
      this.zipEntry = this.hierarchyZipInStream.getNextEntry();
    }
  }

  /**
   * Builds the stream from the metadata's file name, length and MIME type over the hierarchy zip;
   * reading it consumes only the current entry, since ZipInputStream stops at the entry's end.
   */
  private ContentStreamImpl createContentStream(ObjectData objectData) {
    ContentStreamImpl contentStream = null;

    String fileName = (String) EcmUtils.firstValueOrNull(objectData, PropertyIds.CONTENT_STREAM_FILE_NAME);
    BigInteger length = (BigInteger) EcmUtils.firstValueOrNull(objectData, PropertyIds.CONTENT_STREAM_LENGTH);
    String mime = (String) EcmUtils.firstValueOrNull(objectData, PropertyIds.CONTENT_STREAM_MIME_TYPE);
    contentStream = new ContentStreamImpl(fileName, length, mime, this.hierarchyZipInStream);

    return contentStream;
  }

  /**
   * Context for writing a version: the previous version's name is set, and with stable ids the
   * source object id goes into the fourth position for a working copy and the second for a
   * checked-in version; without stable ids any earlier setting is reset.
   */
  private EcmContext getUserContext(ObjectData objectData, Boolean isPwc, ObjectData sourceObjectBefore) {

    EcmContext userContext = getUserContext(objectData);

    String nameOfVersionBefore = (String) EcmUtils.firstValueOrNull(sourceObjectBefore,
        PropertyIds.NAME);
    userContext.setNameOfVersionBefore(nameOfVersionBefore);

    // deal with stable Ids
    if (this.stableIds) {
      String objectId = (String) EcmUtils.firstValueOrNull(objectData, PropertyIds.OBJECT_ID);

      if (Boolean.TRUE.equals(isPwc)) {
        userContext.setStableIds(true, null, null, objectId);
      } else {
        userContext.setStableIds(true, objectId, null, null);
      }
    } else {
      // no stable IDs: reset them
      userContext.setStableIds(false, null, null, null);
    }

    return userContext;
  }

  /**
   * Admin context for the repository's tenant acting as the source owner, or as the last modifier
   * when no owner is set, with the transport flag copied from this job's context.
   */
  private EcmContext getUserContext(ObjectData objectData) {
    // get owner or last modifier
    String user = (String) EcmUtils.firstValueOrNull(objectData, "sap:owner");
    if (user == null) {
      user = (String) EcmUtils.firstValueOrNull(objectData, PropertyIds.LAST_MODIFIED_BY);
    }

    // create context for user
    EcmContext userContext = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(this.repDao.getContext().getTenant(),
        user);

    // copy transport mode
    userContext.setTranportContext(this.context.isTranportContext());

    return userContext;
  }

  /**
   * Imports a folder or unversioned document into the current target folder after the stack is
   * reset to its parent; a folder is pushed so its children find it. With stable ids an existing
   * object id is reported and fails the import unless merge skips the document. The stream then
   * moves on by one entry, the directory or /DATA entry, also when nothing was created.
   */
  private void importNoVersion(Path sourceParentPath, ObjectData objectData) throws IOException {
    this.importState.setToCorrectParent(sourceParentPath);
    String parentId = this.importState.getLastTargetFolderId();

    BaseTypeId baseTypeId = objectData.getBaseTypeId();
    if (baseTypeId == BaseTypeId.CMIS_FOLDER) {
      String targetFolderId = addFolder(objectData, parentId);
      String name = (String) EcmUtils.firstValueOrNull(objectData, PropertyIds.NAME);
      this.importState.addItem(sourceParentPath.add(name), targetFolderId);
    } else if (this.stableIds
        && this.repDao.objectExistsInDocCollection(objectData.getId(), false)) {
      addIdConflict(objectData.getId(), false);
      if (!this.merge) {
        throw new CmisConstraintException("Object with id already exists: " + objectData.getId());
      }
    } else {
      addDocument(objectData, parentId, null, new Holder<Boolean>(false));
    }

    this.zipEntry = this.hierarchyZipInStream.getNextEntry();
  }

  /**
   * Writes one line to the conflict report; with the report off nothing is written.
   */
  private void addIdConflict(String id, boolean isVersionId) throws IOException {
    if (this.conflictReport) {
      if (isVersionId) {
        String out = "Version ID Conflict: " + id + "\n";
        byte[] bytes = out.getBytes("UTF-8");
        this.zipConflictsOutStream.write(bytes);
      } else {
        String out = "Object ID Conflict: " + id + "\n";
        byte[] bytes = out.getBytes("UTF-8");
        this.zipConflictsOutStream.write(bytes);
      }
    }
  }

  /**
   * Report line naming the target folder id, the source object id and the clashing name.
   */
  private void addNameConflict(ObjectData objectData, String parentId) throws IOException {
    if (this.conflictReport) {
      String childName = (String) EcmUtils.firstValueOrNull(objectData, PropertyIds.NAME);
      String out = "Name Conflict in Folder " + parentId + " with Object " + objectData.getId()
          + " and Name " + childName + "\n";
      byte[] bytes = out.getBytes("UTF-8");
      this.zipConflictsOutStream.write(bytes);
    }
  }

  /**
   * Maps the exported root onto the existing target root, loaded with its ACL. With changeRoot the
   * root's owner, description and tags are set from the source as the source owner, and its ACL is
   * replaced for the root only. The stack starts with the target root's name under the source
   * parent path, and the stream moves past the root's directory entry.
   */
  private void importRoot(Path sourceParentPath, ObjectData sourceRoot) throws IOException {
    ObjectDataMongo targetRoot = (ObjectDataMongo) this.mongoService.getObjectByPath(
        this.repDao.getRepositoryId(), "/", null, null, null, null, null, true, null);
    String name = (String) targetRoot.getFirstValueOrNull(PropertyIds.NAME);

    if (this.changeRoot) {
      String rootId = (String) targetRoot.getFirstValueOrNull(PropertyIds.OBJECT_ID);
      EcmContext userContext = getUserContext(sourceRoot);
      MongoService userMongoService = new MongoService(userContext);

      // set properties
      PropertiesMongo props = createPropsForRoot(sourceRoot, userContext);
      userMongoService.updateProperties(this.repositoryId, new Holder<String>(rootId), null, props, null);

      // set acls
      Acl aclRemove = targetRoot.getAcl();
      Acl addAcl = sourceRoot.getAcl();
      userMongoService.applyAcl(this.repositoryId, rootId, addAcl, aclRemove, AclPropagation.OBJECTONLY,
          null);
    }

    this.importState.addRoot(sourceParentPath.add(name), targetRoot.getId());

    this.zipEntry = this.hierarchyZipInStream.getNextEntry();
  }

  /**
   * Owner becomes the acting user; description and tags take the source values or are cleared with
   * a null value, so no old target value remains.
   */
  private PropertiesMongo createPropsForRoot(ObjectData sourceRoot, EcmContext userContext) {
    TypeDefinition typeDefinition = this.repDao.getTypeDefinition(BaseTypeId.CMIS_FOLDER.value());
    PropertiesMongo props = new PropertiesMongo();
    props.setProperty(DefaultPropertyFactory.createOwnerProp(userContext.getUsername()));

    // description
    PropertyData<?> propertyData = sourceRoot.getProperties().getProperties().get(PropertyIds.DESCRIPTION);
    if ((propertyData == null) || (propertyData.getFirstValue() == null)) {
      // clear the description
      props.setProperty(PropertyFactory.createStringProp(PropertyIds.DESCRIPTION, (String) null, typeDefinition));
    } else {
      props.setProperty(propertyData);
    }

    // tags
    propertyData = sourceRoot.getProperties().getProperties().get("sap:tags");
    if ((propertyData == null) || (propertyData.getFirstValue() == null)) {
      // clear the tags
      props.setProperty(PropertyFactory.createStringProp("sap:tags", (String) null, typeDefinition));
    } else {
      props.setProperty(propertyData);
    }

    return props;
  }

  /**
   * Copy of the source properties without system-managed and version properties and without the
   * object id, which goes through the stable id context instead; name, type and custom properties
   * remain.
   */
  private PropertiesMongo filterPropertiesForCreate(ObjectData folderObjectData) {
    Properties properties = folderObjectData.getProperties();
    PropertiesMongo propertiesMongo = new PropertiesMongo(properties);

    propertiesMongo.removeProperty(PropertyIds.CHANGE_TOKEN);
    propertiesMongo.removeProperty(PropertyIds.CONTENT_STREAM_ID);
    propertiesMongo.removeProperty(PropertyIds.IS_LATEST_MAJOR_VERSION);
    propertiesMongo.removeProperty(PropertyIds.IS_LATEST_VERSION);
    propertiesMongo.removeProperty(PropertyIds.IS_MAJOR_VERSION);
    propertiesMongo.removeProperty(PropertyIds.IS_PRIVATE_WORKING_COPY);
    propertiesMongo.removeProperty(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
    propertiesMongo.removeProperty(PropertyIds.OBJECT_ID);
    propertiesMongo.removeProperty(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY);
    propertiesMongo.removeProperty(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
    propertiesMongo.removeProperty(PropertyIds.VERSION_SERIES_ID);

    filterPropertiesForAllImport(propertiesMongo);
    return propertiesMongo;
  }

  /**
   * Builds an update from the current source item: properties the previous version had but this
   * one lacks are added with a null value so the update clears them, e.g. a description present in
   * v1 and absent in v2 is emptied. System, version and type properties are then removed before
   * the update.
   */
  private PropertiesMongo filterPropertiesForUpdatePwc(ObjectData sourceObjectBefore,
      ObjectData currentObject) {
    PropertiesMongo propsBefore = new PropertiesMongo(sourceObjectBefore.getProperties());
    PropertiesMongo result = new PropertiesMongo(currentObject.getProperties());

    // we need to clear the props not in the latest version
    Set<Entry<String, PropertyData<?>>> propertiesBeforeMap = propsBefore.getProperties().entrySet();
    for (Entry<String, PropertyData<?>> entry : propertiesBeforeMap) {
      AbstractPropertyMongo<?> propAfter = (AbstractPropertyMongo<?>) result.getPropertiesAsReference().get(
          entry.getKey());
      if (propAfter == null) {
        // not in current object data but in the old one -> clear the old one
        AbstractPropertyMongo<?> propBefore = (AbstractPropertyMongo<?>) entry.getValue();
        propBefore.setValue(null);
        result.setProperty(propBefore);
      }
    }

    // we need to delete some props for every transaction
    result.removeProperty(PropertyIds.CHANGE_TOKEN);
    result.removeProperty(PropertyIds.CONTENT_STREAM_ID);
    result.removeProperty(PropertyIds.IS_LATEST_MAJOR_VERSION);
    result.removeProperty(PropertyIds.IS_LATEST_VERSION);
    result.removeProperty(PropertyIds.IS_MAJOR_VERSION);
    result.removeProperty(PropertyIds.IS_PRIVATE_WORKING_COPY);
    result.removeProperty(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
    result.removeProperty(PropertyIds.OBJECT_TYPE_ID);
    result.removeProperty(PropertyIds.OBJECT_ID);
    result.removeProperty(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY);
    result.removeProperty(PropertyIds.VERSION_SERIES_CHECKED_OUT_ID);
    result.removeProperty(PropertyIds.VERSION_SERIES_ID);
    filterPropertiesForAllImport(result);
    return result;
  }

  /**
   * Remove some properties which are added by the backend for checkedout document which must not be
   * imported
   */
  public void filterPropertiesForAllImport(PropertiesMongo result) {
    result.removeProperty("sap:blockdate");
    result.removeProperty("sap:ispwc");
    result.removeProperty("sap:nextVersionId");
    result.removeProperty("sap:parentIds");
    result.removeProperty(PropertyIds.CONTENT_STREAM_HASH);
  }

  /**
   * Returns the target folder id for a source folder. With stable ids an existing id is reported
   * and fails or, with merge, reuses that folder. Otherwise the folder is created with the source
   * ACL; a name clash is reported and fails or, with merge, resolves to the existing child of that
   * name, so the source children go into it.
   */
  private String addFolder(ObjectData folderObjectData, String parentId) throws IOException {
    if (this.stableIds && this.repDao.objectExistsInDocCollection(folderObjectData.getId(), false)) {
      addIdConflict(folderObjectData.getId(), false);
      if (!this.merge) {
        throw new CmisConstraintException("Object with id already exists: " + folderObjectData.getId());
      } else {
        return folderObjectData.getId();
      }
    } else {
      PropertiesMongo properties = filterPropertiesForCreate(folderObjectData);

      Acl acl = folderObjectData.getAcl();

      // deal with stable Ids
      if (this.stableIds) {
        String objectId = folderObjectData.getId();
        this.mongoService.getContext().setStableIds(true, objectId, null, null);
      } else {
        this.mongoService.getContext().setStableIds(false, null, null, null);
      }

      try {
        return this.mongoService.createFolder(this.repDao.getRepositoryId(), properties, parentId,
            null, acl, null, null);
      } catch (NameAlreadyExistsException e) {
        addNameConflict(folderObjectData, parentId);
        if (!this.merge) {
          throw e;
        } else {
          String childName = (String) EcmUtils.firstValueOrNull(folderObjectData, PropertyIds.NAME);
          ObjectDataMongo childFolder = this.repDao.getChildWithName(parentId,
              childName);
          return childFolder.getId();
        }
      }
    }
  }

  /**
   * Creates a document with content read from the current hierarchy entry; a given name overrides
   * the source name, as for the first version of a series. Returns the new id, or null with
   * nameConflict set when merge tolerates a name clash; without merge the clash is rethrown after
   * reporting.
   */
  private String addDocument(ObjectData docObjectData, String parentId, String name,
      Holder<Boolean> nameConflict) throws IOException {
    PropertiesMongo properties = filterPropertiesForCreate(docObjectData);
    if (name != null) {
      properties.setProperty(DefaultPropertyFactory.createNameProp(name));
    }
    Acl acl = docObjectData.getAcl();

    String contentId = (String) EcmUtils.firstValueOrNull(docObjectData, PropertyIds.CONTENT_STREAM_ID);

    ContentStreamImpl contentStream = null;
    // Without a content id the document gets no content stream and its empty entry is left for the
    // caller to pass.
    if (contentId != null) {
      String fileName = (String) properties.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_FILE_NAME);
      BigInteger length = (BigInteger) properties.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_LENGTH);
      String mime = (String) properties.getFirstValueOrNull(PropertyIds.CONTENT_STREAM_MIME_TYPE);
      contentStream = new ContentStreamImpl(fileName, length, mime, this.hierarchyZipInStream);
    }

    // deal with stable Ids
    if (this.stableIds) {
      String objectId = (String) EcmUtils.firstValueOrNull(docObjectData, PropertyIds.OBJECT_ID);
      String versionSeriesId = (String) EcmUtils.firstValueOrNull(docObjectData,
          PropertyIds.VERSION_SERIES_ID);
      this.mongoService.getContext().setStableIds(true, objectId, versionSeriesId, null);
    } else {
      this.mongoService.getContext().setStableIds(false, null, null, null);
    }

    try {
      String id = this.mongoService.createDocument(this.repDao.getRepositoryId(), properties, parentId,
          contentStream, null, null, acl, null, null);
      nameConflict.setValue(false);
      return id;
    } catch (NameAlreadyExistsException e) {
      addNameConflict(docObjectData, parentId);
      nameConflict.setValue(true);
      if (!this.merge) {
        throw e;
      } else {
        return null;
      }
    }
  }

  /**
   * Parses one type definition from the current zip entry; the JSON must be an object.
   */
  @SuppressWarnings("unchecked")
  private static TypeDefinition readTypeDefFromJSON(String repositoryId, InputStream stream)
      throws UnsupportedEncodingException, IOException, JSONParseException {
    if (stream == null) {
      throw new IllegalArgumentException("Input stream must be set!");
    }

    JSONParser parser = new JSONParser();

    Object json = parser.parse(new InputStreamReader(stream, "UTF-8"));
    if (!(json instanceof Map<?, ?>)) {
      throw Tracer.createCmisRuntimeException("Invalid stream! Not a type definition!", repositoryId,
          null, null, logger);
    }

    return JSONConverter.convertTypeDefinition((Map<String, Object>) json);
  }

  /**
   * Returns the tenant repository sync entry, which shows a running export or import.
   */
  public static RepositorySyncEntryMongo getTransportState(String repositoryId, String tenant,
      EcmContext context) {
    String type = MongoDbRepositorySyncHelper.SYNC_TYPE_TENANT_REPO;
    return MongoDbRepositorySyncHelper.getEntry(repositoryId, tenant, type, context);
  }

  /**
   * Looks a job up by identifier, first in the transport history, then among the sync entries;
   * null when neither has it.
   */
  public static RepositorySyncEntryMongo getTransportJobState(String repositoryId, String tenant,
      String identifier, EcmContext context) {

    RepositorySyncEntryMongo entry = MongoDbTransportHistoryHelper.getEntryForIdentifier(
        repositoryId, tenant, identifier, context);
    if (entry == null) {
      entry = MongoDbRepositorySyncHelper.getEntryForIdentifier(repositoryId, tenant, identifier,
          context);
    }

    return entry;
  }

  /**
   * History entries since the given time, with a running import or export put in front.
   */
  public static List<RepositorySyncEntry> getTransportHistory(String repositoryId, String tenant,
      long since, EcmContext context) {

    List<RepositorySyncEntry> entries = MongoDbTransportHistoryHelper.getEntries(repositoryId,
        tenant, since, context);
    RepositorySyncEntryMongo transportState = getTransportState(repositoryId, tenant, context);

    if (transportState != null
        && (MongoDbRepositorySyncHelper.SUBTYPE_IMPORT.equals(transportState.getSubType()) || MongoDbRepositorySyncHelper.SUBTYPE_EXPORT.equals(transportState.getSubType()))) {
      List<RepositorySyncEntry> tmpResult = new ArrayList<RepositorySyncEntry>();
      tmpResult.add(transportState);
      tmpResult.addAll(entries);
      entries = tmpResult;
    }

    return entries;
  }

}
