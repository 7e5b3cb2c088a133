/*
 * Runs a timed round trip against a randomly chosen repository and tenant and reports the timings
 * as JSON. The constructor fixes the name prefixes, the ranges and the iteration count. doGet
 * calls execute once per iteration, then appends a summary object with the total duration and the
 * average per call. Each execute builds an admin context for the picked tenant and resolves the
 * repository id through SystemDao. Through one MongoService it then fetches the test folder by
 * path, creates a small text document in it, reads the content back and deletes it, timing each
 * step separately.
 */
package com.sap.ecm.gateway.mongodb.servlet;

import com.sap.ecm.gateway.cmis.services.MongoService;
import com.sap.ecm.gateway.commons.mongobasic.EcmConfigForMongoDbMaster;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;
import com.sap.ecm.gateway.mongo.repository.SystemDao;
import com.sap.ecm.server.internal.AbstractTracer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Tests the availability of the ECM server
 * 
 */
public class TestCommand extends AdminCommand {
	private static Logger logger = Logger.getLogger(TestCommand.class);

	/**
	 * Shared by all instances and made from a fresh ObjectId when the class loads, so document
	 * names from getName differ from one load to the next.
	 */
	private static String baseName = new ObjectId().toString();
	private static int nameCounter = 0;

	private static final String TEXT = "Im Walde rauscht ein Wasserfall. Wenn's nicht mehr rauscht ist's Wasser all.";

	private String account;
	private String uniqueRepNamePrefix;
	private Integer numOfReps;
	private String tenantPrefix;
	private Integer numOfTenants;
	private String testFolderName;

	private int numOfIterations = 1;

	public TestCommand(String account, String uniqueRepNamePrefix, 
			Integer numOfReps, String tenantPrefix, 
			Integer numOfTenants, String testFolderName, int numOfIterations) {
		this.account = AdminCommand.computeAccount(account);
		this.uniqueRepNamePrefix = uniqueRepNamePrefix;
		this.numOfReps = numOfReps;
		this.tenantPrefix = tenantPrefix;
		this.numOfTenants = numOfTenants;
		this.testFolderName = testFolderName;
		this.numOfIterations = numOfIterations;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try {
			JSONArray jsonArray = new JSONArray();

			long startTime = System.currentTimeMillis();

			// Iterations run one after another on this thread; if any of them throws, the catch
			// below sends 500 and none of the gathered results are written.
			for (int i = 0; i < numOfIterations; i++) {
				JSONObject jsonObject = execute();
				jsonArray.add(jsonObject);
			}
			long duration = (System.currentTimeMillis() - startTime);
			// Average in milliseconds, e.g. 900 ms over 3 iterations gives 300.0; with zero
			// iterations this is 0.0/0.0, i.e. NaN, and the array holds only this summary.
			double timePerCall = (double) duration / (double) numOfIterations;			

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("duration", duration);
			jsonObject.put("timePerCall", timePerCall);
			// The summary always comes last in the array, after one object per iteration.
			jsonArray.add(jsonObject);
			
			PrintWriter writer = response.getWriter();
			ServletUtil.setJSONResponse(response);
			jsonArray.writeJSONString(writer);
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception e) {
			AbstractTracer.logErrorIfExceptionNotNull(logger, "TestCommand.doGet", e, null, null);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	@SuppressWarnings("unchecked")
	private JSONObject execute() {
		long currentTimeMillis = System.currentTimeMillis();
		
		// Seeded with the current time, so two executions in the same millisecond pick the same
		// repository and tenant.
		Random random = new Random(currentTimeMillis);
		// numOfReps and numOfTenants must be non-null and positive, since unboxing null throws and
		// nextInt rejects a bound of zero or less. With prefix "rep" and 3 repositories the name
		// is "rep0", "rep1" or "rep2".
		int repCounter = random.nextInt(numOfReps);
		
		int tenantCounter = random.nextInt(numOfTenants);

		String uniqueRepName = uniqueRepNamePrefix + repCounter;
		String tenant = tenantPrefix + tenantCounter;
		
		EcmContext context = EcmConfigForMongoDbMaster.getAdminContextWithMasterCounter(tenant);
		context.setAccount(account);
		
		RepConfigFetchInfo toFetch = new RepConfigFetchInfo();	
		RepositoryConfigEntryMongo repConfigEntry = SystemDao.getInstance().getConfigEntryByUniqueRepName(uniqueRepName, toFetch, context);
		String repId = repConfigEntry.getRepositoryId();		
		
		MongoService mongoService = new MongoService(context);

		// fetch folder
		long startTime = System.currentTimeMillis();
		// The path is built directly under the repository root, so testFolderName must name a
		// top-level folder.
		ObjectData testFolder = mongoService.getObjectByPath(repId, "/" + testFolderName, null, null, null, null, null, null, null);
		long stopTime = System.currentTimeMillis();
		long fetchFolderDuration = stopTime - startTime;

		// create doc
		PropertiesMongo properties = new PropertiesMongo();
		// Each call to getName yields a new name, e.g. "ttt" + baseName + "1", then "ttt" +
		// baseName + "2".
		properties.setProperty(DefaultPropertyFactory.createNameProp("ttt" + getName()));
		properties.setProperty(DefaultPropertyFactory.createObjectTypeIdProp(BaseTypeId.CMIS_DOCUMENT.value()));
		ContentStream contentStream = EcmUtils.createContentStream(TEXT);
		
		startTime = System.currentTimeMillis();
		// The document goes into the fetched folder with TEXT as content; the returned id drives
		// the read and delete steps below.
		String newDocId = mongoService.create(repId, properties, testFolder.getId(), contentStream, null, null, null);
		stopTime = System.currentTimeMillis();
		long createDocDuration = stopTime - startTime;

		// consume cs
		startTime = System.currentTimeMillis();
		ContentStream newContentStream = mongoService.getContentStream(repId, newDocId, null, null, null, null);
		// The string result is discarded; the call is made only so the measured time covers
		// turning the content into a string.
		EcmUtils.contentToString(newContentStream, false);
		stopTime = System.currentTimeMillis();
		long consumeContentDuration = stopTime - startTime;

		// delete
		startTime = System.currentTimeMillis();
		// Removing the document keeps the test folder from growing with every call.
		mongoService.deleteObject(repId, newDocId, null, null);
		stopTime = System.currentTimeMillis();
		long deleteDocDuration = stopTime - startTime;
		
		// result
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("repId", repId);
		jsonObject.put("uniqueName", uniqueRepName);
		jsonObject.put("tenant", tenant);
		jsonObject.put("fetchFolderDuration", fetchFolderDuration);
		jsonObject.put("createDocDuration", createDocDuration);
		jsonObject.put("consumeContentDuration", consumeContentDuration);
		jsonObject.put("deleteDocDuration", deleteDocDuration);
		
		return jsonObject;
	}

	/**
	 * Increments the counter and appends it to baseName, giving baseName + "1", baseName + "2" and
	 * so on.
	 */
	private synchronized String getName() {
		nameCounter++;
		return baseName + nameCounter;
	}

}
