package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.exceptions.RepositoryAlreadyExistsException;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.mongo.accessors.DocumentConfiguration;
import com.sap.ecm.gateway.mongo.accessors.FolderConfiguration;
import com.sap.ecm.gateway.mongo.accessors.RepositoryConfiguration;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.LandscapeConfigUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.BindingsObjectFactoryImpl;
import org.apache.log4j.Logger;

/**
 * Health ping over GET. It creates a fixed test repository, folder and document through
 * MongoService and answers "persistencePong" or 503. A full test runs at most once per 30 s
 * window; other requests get the stored result.
 */
public class PersistenceTestServlet extends HttpServlet {

	private static final long serialVersionUID = 1577323667041419094L;
	private static Logger logger = Logger.getLogger(PersistenceTestServlet.class);
	private EcmContext context = null;
	private MongoService service = null;
	/**
	 * Starting at 0 makes the first request always run a full test.
	 */
	private long timeOfLastPing = 0; 
	/**
	 * 30 * 1000 = 30000 ms, the length of the window in which the stored result is resent.
	 */
	private final long pingThreshold = 30 * 1000;
	private int lastStatusCode;
	private String lastMessage;
	private final String successMessage = "persistencePong";
	private String folderName = "test root folder persistence";
	private String documentName = "test document persistenceTestPing";
	private final String account = LandscapeConfigUtil.getAccount();
	private final String repositoryName = "ecmPersPingRepo";
	private final String tenantId = "default";
	private final String description = "Test Repo for the PersistenceTestServlet";
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try{
			//check if a ping is allowed now, and if not return the stored result of the last ping
			if(!this.isItTimeForTheNextPing()){
				this.resendLastResult(resp);
				return;
			}
			
			// A new admin context and MongoService are built on every full test, not once per
			// servlet.
			this.setupMongoService();

			// create test repository 
			String repositoryId = this.createTestRepository();
			//clean, before creating the test folder and document
			this.cleanAll(repositoryId);
			
			//create a test root folder
			String folderId = this.createTestRootFolder(repositoryId);
			if(folderId == null){
				this.sendTestFailure(resp, "Folder could not be created");
				return;
			}

			//create a small test document within the folder
			String documentId = this.createTestDocument(repositoryId, folderId);
			if(documentId == null){
				// The folder is removed so only a failed test leaves nothing behind; the failure
				// is still reported as 503.
				this.deleteFolder(repositoryId, folderId);
				this.sendTestFailure(resp, "Test document could not be created");
				return;
			}
			
			//if everything was ok, save the result for resending it in case of a new ping within the threshold
			this.saveTestResult(HttpServletResponse.SC_OK, successMessage);
			
			// the unneeded folder and document are removed by the next cleanAll
			this.sendSuccessMessage(resp);
			
		}catch(Exception e){
			// The exception message may be null, which then appears literally in the reply.
			this.sendTestFailure(resp, "Test failed due to unexpected exception:" + e.getMessage(), e);
		}
	}
	
	//log an error, set the last statuscode and save the last error message, which might be sent as an answer to a new ping in case it comes within the threshold again.
	private void sendTestFailure(HttpServletResponse resp, String message, Exception e) throws IOException{
		// Storing the result before sending makes requests within the window get the same 503 and
		// message.
		this.saveTestResult(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
		logger.error(message, e);
		resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
	}

	//log an error, set the last statuscode and save the last error message, which might be sent as an answer to a new ping in case it comes within the threshold again.
	private void sendTestFailure(HttpServletResponse resp, String message) throws IOException{
		this.saveTestResult(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
		logger.error(message);
		resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);
	}
	
	//save last result in local variables for the case we have to send it in the next 30 seconds
	private void saveTestResult(int statusCode, String message){
		this.lastStatusCode = statusCode;
		this.lastMessage = message;
	}
	
	//resends the last success or error
	private void resendLastResult(HttpServletResponse resp) throws IOException {
		// Any stored code other than 503 gets the success message, including the initial 0 before
		// any test has finished.
		if(this.lastStatusCode == HttpServletResponse.SC_SERVICE_UNAVAILABLE){
			resp.sendError(lastStatusCode, this.lastMessage);
		}else{
			this.sendSuccessMessage(resp);
		}
	}
	

	private void sendSuccessMessage(HttpServletResponse resp)
			throws IOException {
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.setContentType("text/plain");
		PrintWriter responseWriter = resp.getWriter();
		responseWriter.println(this.successMessage);
		responseWriter.flush();
	}

	// delete a specific folder including documents within it
	private void deleteFolder(String repositoryId, String FolderId) {
		service.deleteObject( repositoryId,  FolderId,  true,  null);
	}

	// create the test repository or return a repositoryId 
	private String createTestRepository() {
		String repositoryId = null;
		HashSet<String> tenants = new HashSet<String>();
		tenants.add(tenantId);
		RepositoryConfiguration repoConfig = RepositoryConfiguration
				.getRepoWithMinimalConfig(this.account, this.repositoryName);
		repoConfig.setDescription(description);
		repoConfig.setTenants(tenants);
		try {
			repositoryId = SystemDao.getInstance().configureRepository(repoConfig, context);
		} catch (RepositoryAlreadyExistsException repExistException) {
			// An existing repository with the same name is reused, so repeated pings never fail on
			// creation.
			repositoryId = repExistException.getRepositoryId();
		}
		return repositoryId;
	}
	
	private String createTestRootFolder(String repositoryId){
		BindingsObjectFactoryImpl factory = new BindingsObjectFactoryImpl();
		List<PropertyData<?>> propertyDataList = new ArrayList<PropertyData<?>>();
		propertyDataList.add(factory.createPropertyStringData(PropertyIds.NAME, this.folderName));
		propertyDataList.add(factory.createPropertyIdData(PropertyIds.OBJECT_TYPE_ID, "cmis:folder"));
		Properties folderProperties = factory.createPropertiesData(propertyDataList);
		// The folder is created directly under the repository root, which is what lets cleanAll
		// find it at "/" plus folderName.
		String rootFolderId = service.getRepositoryInfo(repositoryId, null).getRootFolderId();
		FolderConfiguration folderConfig = new FolderConfiguration(repositoryId, rootFolderId, folderProperties);
		String folderId = service.createFolder(folderConfig);
		
		return folderId;
	}
	
	private String createTestDocument(String repositoryId, String folderId){
		ContentStream stream = EcmUtils.createContentStream("A test document with very important text");
		
		BindingsObjectFactoryImpl factory = new BindingsObjectFactoryImpl();
		List<PropertyData<?>> propertyDataList = new ArrayList<PropertyData<?>>();
		propertyDataList.add(factory.createPropertyStringData(PropertyIds.NAME, this.documentName));
		propertyDataList.add(factory.createPropertyIdData(PropertyIds.OBJECT_TYPE_ID, "cmis:document"));
		Properties documentProperties = factory.createPropertiesData(propertyDataList);
		
		DocumentConfiguration docConfig = new DocumentConfiguration(folderId, repositoryId, documentProperties, stream);
		String documentId = service.createDocument(docConfig);
		
		return documentId; 
	}

	//checks if a new ping is allowed now
	private boolean isItTimeForTheNextPing(){
		long currentTime = System.currentTimeMillis();
		if((currentTime - (this.timeOfLastPing)) < pingThreshold){
			return false;
		}
		// The timestamp is taken when a test starts, so the window counts from the start, not the
		// end, of the last test.
		this.timeOfLastPing = currentTime;
		return true;
	}
	
	//cleans all folder and documents leftovers from former tests
	private void cleanAll(String repositoryId){
		// Lookup goes by name. Changing folderName means folders made under the old name are no
		// longer cleaned.
		String path = "/" + this.folderName;
		ObjectData createdTestFolder = null;
		List<ObjectInFolderData> children = null;
		try{
			createdTestFolder = service.getObjectByPath(repositoryId, path);
		}catch(CmisObjectNotFoundException e){//the folder does not exist
			return;
		}
		try{
		children = service.getChildren(repositoryId, createdTestFolder.getId()).getObjects();
		}catch(CmisObjectNotFoundException e){//no children found, delete the folder only
			service.deleteObject( repositoryId, createdTestFolder.getId(),  true,  null);
			return;
		}
		
		//delete all children
		for (ObjectInFolderData child : children) {
			String childId = child.getObject().getId();
			service.deleteObject( repositoryId,  childId,  true,  null);
		}
		//delete the folder as last step
		service.deleteObject( repositoryId,  createdTestFolder.getId(),  true,  null);
	}

	//prepares access to MongoDB and the service object
	private void setupMongoService() {
		context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenantId);
		// The account comes from LandscapeConfigUtil, not from the request.
		context.setAccount(this.account);
		service = new MongoService(context);
	}
	


}
