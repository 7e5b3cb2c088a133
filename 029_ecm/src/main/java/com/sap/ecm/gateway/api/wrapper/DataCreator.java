/*
 * Builds a test tree of folders and documents in a CMIS repository through MongoService and prints
 * progress while doing so. createFolderHierarchy reseeds the random streams, parses the tag
 * distribution and checks the size arguments. It then creates a top folder under the repository
 * root, uploads the type model the chosen mode needs, and optionally collects sample documents.
 * Finally it resolves folder and document type definitions and passes them to createFolder and
 * createFolderHierarchyRecursive. createFolder makes one folder and then fills it through
 * createDocument, while Statistic counts every created node and prints periodic progress and a
 * final summary. Instance indexes, the static random streams and the flip flag carry state from
 * object to object, so the property values an object gets depend on creation order.
 */
package com.sap.ecm.gateway.api.wrapper;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.ModelHelper;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.property.PropertyFactory;
import com.sap.ecm.gateway.data.property.PropertyStringMongo;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.LastModifiedContentStreamImpl;

/**
 * This class can be used to create hierarchies of folders and documents in order to test larger structures. 
 * The hierarchy can be parameterized regarding tree width, depth and the number of contained documents on 
 * each layer.
 */
public class DataCreator {
	/**
	 * Folders are named FOLDER_PREFIX plus a label such as ".0". Documents are named
	 * DOCUMENT_PREFIX plus their position, then the label or the sample document name.
	 */
	private static final String DOCUMENT_PREFIX = "doc";
	private static final String FOLDER_PREFIX = "folder";
	/**
	 * ATTACHMENT_TYPE is set as the object type id of every document created in attachment mode,
	 * whatever the resolved type definition's id is. PERFORMANCE_TYPE is the type argument value
	 * that selects performance mode.
	 */
	private static final String ATTACHMENT_TYPE = "attachment";
	private static final String PERFORMANCE_TYPE = "performance";
	
	/**
	 * Each stream feeds one family of attachment property values. createFolderHierarchy reseeds
	 * them with 1, 21, 22 and 23 at the start of each run, so a run repeats the same value
	 * sequence regardless of what an earlier run consumed.
	 */
	private static Random RANDOM1 = new Random(1); // do not change seed
	private static Random RANDOM21 = new Random(1); // do not change seed 
	private static Random RANDOM22 = new Random(1); // do not change seed 
	private static Random RANDOM23 = new Random(1); // do not change seed 

	/**
	 * Used for all setup calls; documents themselves are created through a separate per-user
	 * MongoService in createDocument.
	 */
	private MongoService mongoService;

	/**
	 * Taken from the constructor context and reused in createDocument to build the per-user admin
	 * contexts.
	 */
	private String tenant;

	/**
	 * Documents found under the sample folder; when this list is non-empty, createDocument copies
	 * their content round robin instead of generating text.
	 */
	private List<ObjectData> sampleFiles;
	/**
	 * Next positions in the sampleFiles and users round robins, wrapped back to 0 after the last
	 * entry.
	 */
	private int sampleFileIndex = 0;
	private int userIndex = 0;
	/**
	 * Running counts across the run, kept separately for documents and folders, that feed
	 * addPerformanceTestProperties; each is incremented after its object is created, so the first
	 * object gets index 0.
	 */
	private long documentIndex;
	private long folderIndex;
	/**
	 * Per-tag inclusion percentages parsed by createDocTagValueDist; while null, no sap:tags
	 * property is written.
	 */
	private ArrayList<Integer> docTagValueDistList;
	/**
	 * Seeded from the clock, so tag selection differs between runs, unlike the reseeded attachment
	 * value streams.
	 */
	private Random random = new Random(System.currentTimeMillis());

	/**
	 * Creator user names, static and so shared by all instances; each constructor call appends its
	 * names again.
	 */
	private static ArrayList<String> users = new ArrayList<String>();

	/**
	 * Shared toggle: starting from false, consecutive flip() calls return true, false, true, and
	 * so on.
	 */
	private static boolean flip = false;

	private static boolean flip() {
		flip = !flip;
		return flip;
	}

	/**
	 * This class is used for statistics during the creation process
	 */
	private class Statistic {
		/**
		 * Summed, these counters give the number of nodes created so far, which print compares
		 * against numberOfNodes.
		 */
		private long folderCounter = 0;
		private long documentCounter = 0;
		/**
		 * startTime measures total elapsed time; lastTime marks the last progress print, so
		 * deltaTime covers the latest batch of nodes.
		 */
		private long startTime;
		private long lastTime;
		private int treeDeep;
		private int numberOfBranches;
		private int numberOfDocuments;
		/**
		 * Expected total from calculateNumberOfNodes. It is at least 1, because level 0 alone
		 * contributes numberOfDocuments + 1.
		 */
		private long numberOfNodes;
		/**
		 * Groups thousands, e.g. 1234567 is printed as "1,234,567".
		 */
		private DecimalFormat decimalFormatter = new DecimalFormat("###,###,###,###");
		
		public Statistic(int treeDeep, int numberOfBranches, int numberOfDocuments) {
			super();
			// lastTime starts equal to startTime, so the first progress delta is measured from
			// creation start.
			this.startTime = System.currentTimeMillis();
			this.lastTime = this.startTime;
			this.treeDeep = treeDeep;
			this.numberOfBranches = numberOfBranches;
			this.numberOfDocuments = numberOfDocuments;
			this.numberOfNodes = calculateNumberOfNodes(treeDeep, numberOfBranches, numberOfDocuments);
		}
		
		/**
		 * Each increment calls print, which only writes output when the running total reaches a
		 * multiple of 1000.
		 */
		public void incDocumentCounter() {
			documentCounter++;
			print();
		}
		
		public void incFolderCounter() {
			folderCounter++;
			print();
		}
		
		private void printFinal() {
			long elapsedTime = (System.currentTimeMillis()-startTime);
			// Whole milliseconds per expected node, truncated by long division; the divisor is
			// never zero (see numberOfNodes).
			long perNodeTimeTime = elapsedTime/this.numberOfNodes;
			EcmUtils.printlnToOutput("====================");
			EcmUtils.printlnToOutput("Nodes created:         " + decimalFormatter.format(this.documentCounter + this.folderCounter));
			EcmUtils.printlnToOutput("Folder created:        " + decimalFormatter.format(this.folderCounter));
			EcmUtils.printlnToOutput("Documents created:     " + decimalFormatter.format(this.documentCounter));
			EcmUtils.printlnToOutput("Tree deep:             " + this.treeDeep);
			EcmUtils.printlnToOutput("Branches:              " + this.numberOfBranches);
			EcmUtils.printlnToOutput("Execution time:        " + formatDuration(elapsedTime/1000) + " [h:m:s]");
			EcmUtils.printlnToOutput("Average per Node:      " + decimalFormatter.format(perNodeTimeTime) + " [ms]");
		}

		private void print() {
			int delta  = 1000;
			// Fires on every 1000th node, counting folders and documents together.
			if( (this.documentCounter + this.folderCounter) % delta == 0 ) {
				long nodeCounter = this.documentCounter + this.folderCounter;
				long elapsedTime = (System.currentTimeMillis()-startTime);
				long deltaTime = (System.currentTimeMillis()-lastTime);
				long remainingNodes = this.numberOfNodes - nodeCounter;
				// Whole milliseconds per node in the last batch, multiplied by the nodes still to
				// create. For example, 2500 ms for the last 1000 nodes gives 2 ms per node, so
				// 7000 remaining nodes yield 14000 ms, printed as 0:00:14.
				long togoTime = (deltaTime / delta) * remainingNodes;
				EcmUtils.printlnToOutput("-----------------------");
				EcmUtils.printlnToOutput("current counter:    nodes(" + decimalFormatter.format(nodeCounter) + " from " + decimalFormatter.format(this.numberOfNodes) + ") folder(" + decimalFormatter.format(this.folderCounter) + ") documents(" + decimalFormatter.format(this.documentCounter) + ")");
				EcmUtils.printlnToOutput("time elapsed:       " + formatDuration(elapsedTime/1000) + " [h:m:s]");
				EcmUtils.printlnToOutput("time to create last " + delta + " nodes: " + decimalFormatter.format(deltaTime) + " [ms]");
				EcmUtils.printlnToOutput("time to go:         " + formatDuration(togoTime/1000) + " [h:m:s]");
				// Reset only after printing, so the next delta spans exactly the next batch.
				lastTime = System.currentTimeMillis();
			}
		}

		private String formatDuration(long duration) {
			// Converts seconds to h:mm:ss, e.g. 3725 becomes "1:02:05"; hours are not wrapped at
			// 24.
			return String.format("%d:%02d:%02d", duration / 3600, (duration %3600) / 60, (duration % 60));
		}
	}
	
	/**
	 * Create instance.
	 */
	public DataCreator(EcmContext context) {
		this.mongoService = new MongoService(context);
		this.tenant = context.getTenant();
		// Appends to the static list, so every instance rotates over all names added so far.
		users.add("testUser1");
		users.add("testUser2");
		users.add("testUser3");
		users.add("testUser4");
		users.add("testUser5");
		users.add("testUser6");
		users.add("testUser7");
		users.add("testUser8");
		users.add("testUser9");
		users.add("testUser0");
	}


	/**
	 * Create a folder hierarchy
	 * @param rootFolderName Name of the root folder of the hierarchy that will be created
	 * @param contentSize Size in bytes of the content that will be stored in each document
	 * @param upperContentSize Upper bound of the content size in bytes in each document.
	 * @param treeDeep Number of folders in deep of each hierarchy branch
	 * @param numberOfBranches Number of branches in the hierarchy
	 * @param numberOfDocuments Number of documents appended to each folder.
	 * @param sampleFolderName An existing folder with files that are used to fill the documents
	 */
	public void createFolderHierarchy(String repositoryId, String rootFolderName, Integer contentSize, Integer upperContentSize, int treeDeep, int numberOfBranches, int numberOfDocuments, String sampleFolderName, String type, String docTagValueDist) {
		// Fresh seeds at every run make the attachment property sequences the same from run to
		// run.
		this.RANDOM1 = new Random(1);
		this.RANDOM21 = new Random(21);
		this.RANDOM22 = new Random(22);
		this.RANDOM23 = new Random(23);

		// Runs before parameterCheck. An entry that is not an integer throws NumberFormatException
		// before any repository call is made.
		createDocTagValueDist(docTagValueDist);

		parameterCheck(treeDeep, numberOfBranches, numberOfDocuments);
		
		// Constructed only after parameterCheck, since its constructor also validates through
		// calculateNumberOfNodes.
		Statistic stat = new Statistic(treeDeep, numberOfBranches, numberOfDocuments);
		
		RepositoryInfo repositoryInfo = mongoService.getRepositoryInfo(repositoryId,null);
        String rootfolderId = repositoryInfo.getRootFolderId();
		
        // The top folder is always a plain cmis:folder placed directly under the repository root.
        // uploadModel relies on this placement because it addresses the folder as "/" +
        // rootFolderName.
        PropertiesMongo properties = new PropertiesMongo();
        properties.setProperty(DefaultPropertyFactory.createNameProp(rootFolderName));        
        
        properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_FOLDER.value()));

        String testDataFolderId = mongoService.createFolder(repositoryId, properties, rootfolderId, null,null,null,null);
        
        try {
        	uploadModel(repositoryId, testDataFolderId, rootFolderName, type);
        }
        catch(Exception e) {
        	// uploadModel declares a checked exception; it is rethrown unchecked, so the run stops
        	// after the top folder has been created.
        	throw new CmisRuntimeException("error", e);
        }
		
		
        // check if sampleFolderName specified and collect sample file names if so
        if (null != sampleFolderName && sampleFolderName.length()>0) {

			// Resolves the sample folder by path, then queries every document IN_TREE, so
			// documents in nested subfolders are included too. Content is fetched later, per
			// generated document.
			ObjectData sampleFolder = mongoService.getObjectByPath(repositoryId, sampleFolderName, null, Boolean.FALSE, IncludeRelationships.NONE, null, Boolean.FALSE, Boolean.FALSE, null);

			String statement = "SELECT * FROM cmis:document WHERE IN_TREE('" + sampleFolder.getId() + "')";
			boolean searchAllVersions = false;
			sampleFiles = mongoService.query( repositoryId, statement, searchAllVersions, null, null, null, null, null, null).getObjects();
        }
        
		TypeDefinition typeDefDoc = null;
		TypeDefinition typeDefFolder = null;
		// "cmis:document" selects the base types, and "performance" selects perftestdoc and
		// perftestfolder. Any other value, including null, selects attachment with cmis:folder.
		// These branches mirror uploadModel, which registered the custom types just before.
		if (null != type && type.equals(BaseTypeId.CMIS_DOCUMENT.value())){
			typeDefDoc = mongoService.getTypeDefinition(repositoryId, BaseTypeId.CMIS_DOCUMENT.value(), null);
			typeDefFolder = mongoService.getTypeDefinition(repositoryId, "cmis:folder", null);
		} else if (null != type && type.equals(PERFORMANCE_TYPE)) {
			typeDefDoc = mongoService.getTypeDefinition(repositoryId, "perftestdoc", null);
			typeDefFolder = mongoService.getTypeDefinition(repositoryId, "perftestfolder", null);
		} else{
			typeDefDoc = mongoService.getTypeDefinition(repositoryId, "attachment", null);
			typeDefFolder = mongoService.getTypeDefinition(repositoryId, "cmis:folder", null);
        	
		}

		
        // create folder and document structure
		
        String id = createFolder(repositoryId, testDataFolderId, ".0", numberOfDocuments, contentSize, upperContentSize, stat, typeDefDoc, typeDefFolder);
        if (treeDeep>0) {
			createFolderHierarchyRecursive(repositoryId, id, 1, treeDeep, numberOfBranches, numberOfDocuments, contentSize, upperContentSize, stat, typeDefDoc, typeDefFolder);
        }
        
        stat.printFinal();
        
	}
	
	/**
	 * Splits on commas, so "100,50,0" becomes [100, 50, 0]. Entry k is the percent chance that tag
	 * k is added to a document. A null argument leaves the field as it was.
	 */
	private void createDocTagValueDist(String docTagValueDist) {
		if (docTagValueDist != null) {
			String[] split = docTagValueDist.split(",");
			docTagValueDistList = new ArrayList<Integer>();
			for(int i=0; i < split.length; i++ ){
				docTagValueDistList.add(new Integer(split[i]));
			}
		}
		return;
	}


	/**
	 * In performance mode, stores two model text documents in the top folder; in attachment mode,
	 * one. uploadModelForTenant then reads them from "/" + folder name, and the documents are
	 * deleted afterwards so the folder holds only generated data. cmis:document mode needs no
	 * custom type and returns at once.
	 */
	private void uploadModel(String repositoryId, String testDataFolderId, String testDataFolderName, String type) throws UnknownHostException {
		ContentStream contentStream = null;

		if (null != type && type.equals(BaseTypeId.CMIS_DOCUMENT.value())){
			return;
		} else if (null != type && type.equals(PERFORMANCE_TYPE)) {
			String modelFileName = "perfDocType.txt";
	        PropertiesMongo properties = new PropertiesMongo();
	        properties.setProperty(DefaultPropertyFactory.createNameProp(modelFileName));
	        properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value()));
	        String content = ModelHelper.getPerfTestDocType();
	        
	        ByteArrayInputStream stream = new ByteArrayInputStream(EcmUtils.getBytesAsUtf8(content));
	        String streamId = modelFileName;
	        // The declared length is the UTF-8 byte count of the content, matching the bytes the
	        // stream delivers.
	        contentStream = new LastModifiedContentStreamImpl(streamId, BigInteger.valueOf(EcmUtils.getBytesAsUtf8(content).length), "text/plain; charset=\"utf-8\"", stream, null);
	        
	        String modelFileId1 = mongoService.createDocument(repositoryId, properties, testDataFolderId, contentStream, null, null, null, null, null);

			modelFileName = "perfFolderType.txt";
	        properties = new PropertiesMongo();
	        properties.setProperty(DefaultPropertyFactory.createNameProp(modelFileName));
	        properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value()));
	        content = ModelHelper.getPerfTestFolderType();
	        
	        stream = new ByteArrayInputStream(EcmUtils.getBytesAsUtf8(content));
	        streamId = modelFileName;
	        contentStream = new LastModifiedContentStreamImpl(streamId, BigInteger.valueOf(EcmUtils.getBytesAsUtf8(content).length), "text/plain; charset=\"utf-8\"", stream, null);
	        
	        String modelFileId2 = mongoService.createDocument(repositoryId, properties, testDataFolderId, contentStream, null, null, null, null, null);
	        
	        // Must run after both model documents exist and before they are deleted.
	        mongoService.uploadModelForTenant(repositoryId, "/"+testDataFolderName, false, false);

	        mongoService.deleteObject(repositoryId, modelFileId1, null, null);
	        mongoService.deleteObject(repositoryId, modelFileId2, null, null);
		} else{
			String modelFileName = "attachmentType.txt";
	        PropertiesMongo properties = new PropertiesMongo();
	        properties.setProperty(DefaultPropertyFactory.createNameProp(modelFileName));
	        properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value()));
	        
	        String content = ModelHelper.getAttachmentType();
	        
	        ByteArrayInputStream stream = new ByteArrayInputStream(EcmUtils.getBytesAsUtf8(content));
	        String streamId = modelFileName;
	        contentStream = new LastModifiedContentStreamImpl(streamId, BigInteger.valueOf(EcmUtils.getBytesAsUtf8(content).length), "text/plain; charset=\"utf-8\"", stream, null);
	        
	        String modelFileId = mongoService.createDocument(repositoryId, properties, testDataFolderId, contentStream, null, null, null, null, null);
	        mongoService.uploadModelForTenant(repositoryId, "/"+testDataFolderName, false, false);

	        mongoService.deleteObject(repositoryId, modelFileId, null, null);
			
		}
        
	}
	
	
	/**
	 * Creates all children of one folder first, then descends into each child, so each child's
	 * full subtree is finished before the next child's begins. A child that returns a null id gets
	 * no subtree. With treeDeep 2 and 3 branches, this makes 3 folders at level 1 and 9 at level
	 * 2.
	 */
	private void createFolderHierarchyRecursive(String repositoryId, String rootFolderId, int currentTreeDeep, int treeDeep, int numberOfBranches, int numberOfDocuments, Integer contentSize, Integer upperContentSize, Statistic stat, TypeDefinition typeDefDoc, TypeDefinition typeDefFolder) {
		ArrayList<String> ids = new ArrayList<String>();
		for(int i=0;i<numberOfBranches;i++) {
			String id = createFolder(repositoryId, rootFolderId, "." + i, numberOfDocuments, contentSize, upperContentSize, stat, typeDefDoc, typeDefFolder);
			if (id != null) {
				ids.add(id);
			}
		}
		// currentTreeDeep starts at 1 for the children of ".0", so levels 1 through treeDeep are
		// built.
		if (currentTreeDeep < treeDeep) {
			for(String parentId : ids) {
				createFolderHierarchyRecursive(repositoryId, parentId, currentTreeDeep+1, treeDeep, numberOfBranches, numberOfDocuments, contentSize, upperContentSize, stat, typeDefDoc, typeDefFolder);
			}
		}
	}

	/**
	 * Zero is allowed for every argument; for example, zero branches yields only folder ".0" with
	 * its documents.
	 */
	private static void parameterCheck(int treeDeep,
			int numberOfBranches, int numberOfDocuments) {
		if (treeDeep<0) {
			throw new IllegalArgumentException("parameter treeDeep out of range: " + treeDeep);
		} 
		if (numberOfBranches<0) {
			throw new IllegalArgumentException("parameter numberOfBranches out of range: " + numberOfBranches);
		} 
		if (numberOfDocuments<0) {
			throw new IllegalArgumentException("parameter numberOfDocuments out of range: " + numberOfDocuments);
		} 
	}



	/**
	 * Sums, over levels 0 through treeDeep, branches^i folders, each counting itself plus
	 * numberOfDocuments. The +0.5 rounds the double power before truncation to long. With treeDeep
	 * 2, 3 branches and 4 documents, this gives (1 + 3 + 9) × 5 = 65. The top folder and the model
	 * documents are not counted.
	 */
	public static long calculateNumberOfNodes(int treeDeep, int numberOfBranches, int numberOfDocuments) {
		long result = 0;
		
		parameterCheck(treeDeep, numberOfBranches, numberOfDocuments);
	
		for(int i=0;i<=treeDeep;i++) {
			long levelCount = (long)(Math.pow(numberOfBranches, i)+0.5);
			result = result+levelCount*(numberOfDocuments+1);
		}
		
		return result;
		
	}

	
	public String createFolder(String repositoryId, String rootFolderName, String label, int numberOfDocuments, Integer contentSize, Integer upperContentSize, Statistic stat, TypeDefinition typeDefDoc, TypeDefinition typeDefFolder) {
        String name = FOLDER_PREFIX + label;
        
        PropertiesMongo pIn = new PropertiesMongo();
        
        pIn.setProperty(DefaultPropertyFactory.createNameProp(name));
        
        pIn.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(typeDefFolder.getId()));
        
        // Only perftestfolder folders get the indexed properties, keyed by folderIndex in folder
        // creation order.
        if (typeDefFolder.getId().equals("perftestfolder")) {
        	this.addPerformanceTestProperties(pIn, typeDefFolder, this.folderIndex );
        }

        String folderId = "";
        // The rootFolderName argument is used as the parent folder id here.
        folderId = mongoService.createFolder(repositoryId, pIn, rootFolderName, null,null,null,null);
		// The folder is counted before its documents, so progress follows creation order.
		stat.incFolderCounter();
        this.createDocument(repositoryId, folderId, label, numberOfDocuments, contentSize, upperContentSize, stat, typeDefDoc);
        // Incremented only after the folder's documents exist, so the folder used the index value
        // from before this step.
        this.folderIndex++;
        
        return folderId;
	}


	public void createDocument(String repositoryId, String rootFolderId, String label, int numberOfDocuments, Integer contentSize, Integer upperContentSize, Statistic stat, TypeDefinition typeDef) {
		for(int i=0;i<numberOfDocuments;i++) {
            ContentStream contentStream = null;
            String name = null;

            // Sample content is used whenever sample documents exist, whatever contentSize says.
            if (null != this.sampleFiles && this.sampleFiles.size()>0) {
            	ObjectData doc = this.getNextSampleDoc();
                ContentStream sampleStream = mongoService.getContentStream(repositoryId, doc.getId(), null,null,null,null);
            	// Copies the sample's stream and MIME type under the fixed stream name
            	// "content.bin". The name joins the position and the sample name, e.g.
            	// "doc.0.a.txt" for a sample named "a.txt".
            	contentStream = new LastModifiedContentStreamImpl("content.bin", sampleStream.getBigLength(), sampleStream.getMimeType(), sampleStream.getStream(), null);
            	name = DOCUMENT_PREFIX + "."+i + "."+doc.getProperties().getProperties().get("cmis:name").getFirstValue().toString();
            } else {
            	String text = null;
            	// A null contentSize gives a fixed text, and both sizes zero gives a document with
            	// no content. Any other case produces generated text.
            	if (contentSize == null) {
                    text = "Im Walde rauscht ein Wasserfall. Wenn's nicht mehr rauscht ist's Wasser all.";
                    contentStream = EcmUtils.createContentStream(text);
            	} else if ((contentSize != null && upperContentSize != null) &&(contentSize == 0 && upperContentSize == 0)) {
            		contentStream = null;
            	} else {
            		if (upperContentSize == null) {
            			// A null upper bound is passed as 0. The assignment persists for the
            			// remaining loop iterations, which is harmless since the value would stay
            			// null otherwise.
            			upperContentSize = 0;
            		}
            		text = EcmUtils.generateString(contentSize, upperContentSize);
                    contentStream = EcmUtils.createContentStream(text);
            	}
            	// For position 2 and label ".1", the name is "doc.2.1.txt"; the label already
            	// starts with a dot.
            	name = DOCUMENT_PREFIX+ "." + i + label + ".txt";
            }


            PropertiesMongo props = null;
            if (typeDef.getId().equals(BaseTypeId.CMIS_DOCUMENT.value())){
                props = new PropertiesMongo();
	            
		        props.setProperty(DefaultPropertyFactory.createNameProp(name));
		        props.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(typeDef.getId()));
            	
            }else if (typeDef.getId().equals("perftestdoc")) {
                props = new PropertiesMongo();
	            
		        props.setProperty(DefaultPropertyFactory.createNameProp(name));
		        
		        props.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(typeDef.getId()));
				
				this.addPerformanceTestProperties(props, typeDef, this.documentIndex);
            	
            } else {
	            props = new PropertiesMongo();
	            
		        props.setProperty(DefaultPropertyFactory.createNameProp(name));
		        // The type id is fixed to ATTACHMENT_TYPE rather than taken from typeDef.
		        props.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(ATTACHMENT_TYPE));
		        
				this.addAttachmentProperties(props, typeDef);
            }
            
			if (docTagValueDistList != null) {
				List<String> valueList = new LinkedList<String>();
				int counter = 0;
				for (Integer nextProb : docTagValueDistList) {
					// nextInt(100) returns 0 to 99, so a percentage p includes the tag with p
					// percent chance: 0 never includes it, and 100 or more always does.
					int nextInt = random.nextInt(100);
					if (nextInt < nextProb) {
						valueList.add("property-" + counter + ":value-" + counter);
					}
					counter++;
				}
				
				// When no tag was drawn, no sap:tags property is written at all.
				if (!valueList.isEmpty()) {
					PropertyStringMongo tagProp = new PropertyStringMongo("sap:tags", valueList);
					props.setProperty(tagProp);
				}
			}

            // Each document is created through a new service bound to an admin context for the
            // tenant and the next user in rotation, so creators cycle over the users list.
            EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant, getNextUser());
            MongoService mongoService2 = new MongoService(context);
			mongoService2.createDocument(repositoryId, props, rootFolderId, contentStream, VersioningState.NONE, null, null, null, null);
			
			// documentIndex advances only after creation, so the perftestdoc properties above used
			// the pre-increment value.
			this.documentIndex++;
			stat.incDocumentCounter();
		}
	}

	/**
	 * Callers check that sampleFiles is non-empty, and the index wraps to 0 after the last sample.
	 */
	private ObjectData getNextSampleDoc() {
		ObjectData sample = this.sampleFiles.get(this.sampleFileIndex);
		this.sampleFileIndex++;
		if (this.sampleFiles.size() == this.sampleFileIndex) {
			this.sampleFileIndex = 0;
		}
		return sample;
	}

	/**
	 * Cycles through users in insertion order, wrapping after the last name.
	 */
	private String getNextUser() {
		String user = users.get(userIndex);
		userIndex++;
		if (users.size() == userIndex) {
			userIndex = 0;
		}
		return user;
	}


	private void addAttachmentProperties(PropertiesMongo props, TypeDefinition typeDef) {

        // One timestamp feeds the id, integer, decimal, html and uri values, so all of one
        // document's values derive from the same millisecond.
        long currentTime = System.currentTimeMillis();
		String helpString = new Long(currentTime).toString();

		// add basic properties
		String nextVal1 = "string1_" + RANDOM1.nextInt(100); 
		props.setProperty(PropertyFactory.createStringProp( "stringProp", nextVal1, typeDef));
		// flip is called four times per document, once here and three times for boolMultiProp.
		// While nothing else calls it, every document therefore gets boolProp true and
		// boolMultiProp [false, true, false].
		props.setProperty(PropertyFactory.createBooleanProp( "boolProp", Boolean.valueOf(flip()), typeDef));
		props.setProperty(PropertyFactory.createIdProp( "idProp", "1234"+ helpString, typeDef));
		props.setProperty(PropertyFactory.createIntegerProp( "integerProp", BigInteger.valueOf(currentTime), typeDef));
		props.setProperty(PropertyFactory.createDateTimeProp( "dateProp", new GregorianCalendar(), typeDef));
		props.setProperty(PropertyFactory.createDecimalProp( "decimalProp",  BigDecimal.valueOf(currentTime+1.1121), typeDef));
		props.setProperty(PropertyFactory.createHtmlProp( "htmlProp", "http://www.mongodb.org"+helpString, typeDef));
		props.setProperty(PropertyFactory.createUriProp( "uriProp",  "www.mongodb.org"+ helpString, typeDef));

        // add multi properties
		String nextVal21 = "string21_" + RANDOM21.nextInt(10); 
		String nextVal22 = "string22_" + RANDOM22.nextInt(100); 
		String nextVal23 = "string23_" + RANDOM23.nextInt(1000); 
		List<String> multiProps = new ArrayList<String>();
		multiProps.add(nextVal21);
		multiProps.add(nextVal22);
		multiProps.add(nextVal23);
		
		props.setProperty(PropertyFactory.createStringProp( "stringMultiProp", multiProps, typeDef));
		// The same list is set on two properties.
		props.setProperty(PropertyFactory.createStringProp( "stringMultiNoSearchProp", multiProps, typeDef));
		
		ArrayList<Boolean> booleanVals = new ArrayList<Boolean>();
		booleanVals.add(flip());
		booleanVals.add(flip());
		booleanVals.add(flip());

		props.setProperty(PropertyFactory.createBooleanProp( "boolMultiProp", booleanVals, typeDef));
		
		ArrayList<String> idVals = new ArrayList<String>();
		idVals.add("id1"+helpString);
		idVals.add("id2"+helpString);
		idVals.add("id3"+helpString);
		props.setProperty(PropertyFactory.createIdProp( "idMultiProp", idVals, typeDef));
		
		ArrayList<BigInteger> integerVals = new ArrayList<BigInteger>();
		// RANDOM21 is drawn here too, so it advances four times per document, and its sequence
		// interleaves with nextVal21.
		integerVals.add(BigInteger.valueOf(RANDOM21.nextInt(10)));
		integerVals.add(BigInteger.valueOf(RANDOM21.nextInt(100)));
		integerVals.add(BigInteger.valueOf(RANDOM21.nextInt(1000)));
		props.setProperty(PropertyFactory.createIntegerProp( "integerMultiProp", integerVals, typeDef));
		props.setProperty(PropertyFactory.createIntegerProp( "integerMultiNoSearchProp", integerVals, typeDef));
		
		ArrayList<GregorianCalendar> dateVals = new ArrayList<GregorianCalendar>();
		dateVals.add(new GregorianCalendar());
		dateVals.add(new GregorianCalendar());
		dateVals.add(new GregorianCalendar());
		props.setProperty(PropertyFactory.createDateTimeProp( "dateMultiProp", dateVals, typeDef));
		
		ArrayList<BigDecimal> decimalVals = new ArrayList<BigDecimal>();
		decimalVals.add(BigDecimal.valueOf(1.1+currentTime));
		decimalVals.add(BigDecimal.valueOf(2.2+currentTime));
		decimalVals.add(BigDecimal.valueOf(3.3+currentTime));
		props.setProperty(PropertyFactory.createDecimalProp( "decimalMultiProp", decimalVals, typeDef));
				
		ArrayList<String> htmlVals = new ArrayList<String>();
		htmlVals.add("html1"+helpString);
		htmlVals.add("html2"+helpString);
		htmlVals.add("html3"+helpString);
		props.setProperty(PropertyFactory.createHtmlProp( "htmlMultiProp", htmlVals, typeDef));
		
		ArrayList<String> uriVals = new ArrayList<String>();
		uriVals.add("uri1"+helpString);
		uriVals.add("uri1"+helpString);
		uriVals.add("uri1"+helpString);
		props.setProperty(PropertyFactory.createUriProp( "uriMultiProp", uriVals, typeDef));

		
	}

	/**
	 * The modulo values repeat over 100, 50 and 20 distinct values, while stringUnique differs for
	 * every index. For example, index 123 gives value23, value23, value3 and value123. Folders and
	 * documents draw from separate indices.
	 */
	private void addPerformanceTestProperties(PropertiesMongo props, TypeDefinition typeDef, long index) {
        
		long v = index % 100;
		props.setProperty(PropertyFactory.createStringProp( "string100",  "value"+v, typeDef));
		
		v = index % 50;
		props.setProperty(PropertyFactory.createStringProp( "string50",  "value"+v, typeDef));

		v = index % 20;
		props.setProperty(PropertyFactory.createStringProp( "string20",  "value"+v, typeDef));

		props.setProperty(PropertyFactory.createStringProp( "stringUnique",  "value"+index, typeDef));

	}
}
