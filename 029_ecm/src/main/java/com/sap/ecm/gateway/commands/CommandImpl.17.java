package com.sap.ecm.gateway.commands;

import com.sap.ecm.gateway.api.wrapper.MongoServiceCommandWrapper;
import com.sap.ecm.gateway.commons.api.TenantInfo;
import com.sap.ecm.gateway.commons.exceptions.PasswordException;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.api.DbStatistic;
import com.sap.ecm.gateway.data.api.RepositoryConfigEntry;
import com.sap.ecm.gateway.mongo.domaindb.MongoDBPasswordManager;
import com.sap.ecm.gateway.mongo.repository.SystemDao;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;

public class CommandImpl {

    public static Logger logger = Logger.getLogger(CommandImpl.class);

    public static final String ERROR;

    /**
     * Lists tenant repositories matching the given regex filters and, only with -set, changes the
     * queryable flag of the given property ids. Without -set it is a dry run that prints what
     * would change. At least one filter and one -p are required; -skip and -max page through the
     * matching tenants.
     */
    public static void massSetQueryable(EcmCommandInterpreter intr, boolean isQueryable) {
		try {
			// init with the values from command line
			String accountRegEx = null; // account name ?
			String repNameRegEx = null; // repository name ?
			String repUniqueNameRegEx = null; // repository unique name ?
			String repDescrRegEx = null; // repository description ?
			String tenantRegEx = null; // tenant id ?
			List<String> propertyIds = new LinkedList<String>();
			boolean set = false;
			Integer skipCount = null;
			Integer maxTenantRepos = null;

			// read command line values
			String arg = intr.nextArgument();
			while (arg != null) {
				if (arg.equals("-set")) {
					set = true;
				} else if (arg.equals("-a")) {
					accountRegEx = intr.nextArgument();
				} else if (arg.equals("-n")) {
					repNameRegEx = intr.nextArgument();
				} else if (arg.equals("-u")) {
					repUniqueNameRegEx = intr.nextArgument();
				} else if (arg.equals("-d")) {
					repDescrRegEx = intr.nextArgument();
				} else if (arg.equals("-t")) {
					tenantRegEx = intr.nextArgument();
				} else if (arg.equals("-p")) {
					propertyIds.add(intr.nextArgument());
				} else if (arg.equals("-skip")) {
					// A non-numeric value throws NumberFormatException, which the outer catch
					// reports.
					skipCount = new Integer(intr.nextArgument());
				} else if (arg.equals("-max")) {
					maxTenantRepos = new Integer(intr.nextArgument());
				} else {
					throw new IllegalArgumentException("wrong argument: " + arg);
				}

				// read next
				arg = intr.nextArgument();
			}

            String auditMessage = null;
            // Audit logging is best effort; a failure is traced but does not stop the command.
            try {
                auditMessage = "_ecmMassSetQueryable - accountRegEx: " + accountRegEx
                    + " - repUniqueNameRegEx: " + repUniqueNameRegEx + " - repNameRegEx: "
                    + repNameRegEx + " - repDescrRegEx: " + repDescrRegEx + " - tenantRegEx: "
                    + tenantRegEx + " - set: " + set + " - propertyIds: " + propertyIds;
                MongoServiceCommandWrapper.auditLogOsgi(auditMessage);
            } catch (Exception e) {
                Tracer.logError(logger, auditMessage, e, null, null);
            }

			// check parameters
			if ((accountRegEx == null) && (repNameRegEx == null) &&
					(repUniqueNameRegEx == null) && (repDescrRegEx == null) &&
					(tenantRegEx == null)) {
				intr.println("Invalid argument: All restrictions are null!");
				return;
			}
			if (propertyIds.isEmpty()) {
				intr.println(ERROR);
				return;
			}

			// get relevant repos
			List<RepositoryConfigEntry> repositoryConfigEntries =
					MongoServiceCommandWrapper.listAll(accountRegEx, repUniqueNameRegEx, repNameRegEx, repDescrRegEx, null);

			LinkedList<String> failedTenantRepos = new LinkedList<String>();
			int counter = 0;
			int numOfIdentifiedForChange = 0;
			int numOfChanged = 0;
			// iterate repos
			for (RepositoryConfigEntry entry : repositoryConfigEntries) {

				// The cap counts identified tenant repos, not changed ones, so a dry run and a
				// -set run with the same -max and -skip select the same tenants.
				if ((maxTenantRepos != null) && (maxTenantRepos <= numOfIdentifiedForChange)) {
					// check if limit was reached
					break;
				}
				List<TenantInfo> tenants = entry.getTenantInfos();
				// iterate tenants for the current repos
				for (TenantInfo tenantInfo : tenants) {

					// Checked again inside the tenant loop because one repository can hold many
					// tenants; without it the cap would only be enforced between repositories.
					if ((maxTenantRepos != null) && (maxTenantRepos <= numOfIdentifiedForChange)) {
						// check if limit was reached
						break;
					}
					if ((tenantRegEx == null) ||
							tenantInfo.getTenantId().matches(tenantRegEx)) {
						// Only tenants that match the tenant filter are counted, so -skip skips
						// matching tenants, not raw entries. Example: -skip 3 passes over the
						// first three matches and starts at the fourth.
						counter++;
						// skipCount >= counter skips exactly skipCount matches; with -skip 0
						// nothing is skipped.
						if ((skipCount != null) && (skipCount >= counter)) {
							// skip this item
							continue;
						}
					} else {
						// go on to next item
						continue;
					}

					// log current tenant
					String message = "Account: " + entry.getAccount() + " - Repo Name: " +
							entry.getRepositoryUniqueName() + " - Repo ID: " +
							entry.getRepositoryId() + " - Tenant: " + tenantInfo.getTenantId();
					intr.println(message);
					numOfIdentifiedForChange++;

					if (set) {
						// execute change
						try {
							// The return value is false when nothing needed changing, so
							// numOfChanged can be lower than numOfIdentifiedForChange even with no
							// failures.
							boolean somethingChanged = MongoServiceCommandWrapper.ecmSetQueryable(entry.getRepositoryId(), tenantInfo.getTenantId(), propertyIds, isQueryable);
							if (somethingChanged) {
								numOfChanged++;
							}
						} catch (RuntimeException e) {
							failedTenantRepos.add(message);
							Tracer.logError(logger, "changing property failed for repo " + entry.getRepositoryId() + " for tenant " + tenantInfo.getTenantId(), e, null, null);
						}
					}
				}
			}
			intr.println("\n******************************************");
			intr.println("Done");
			if (set) {
				if (failedTenantRepos.size() > 0) {
					intr.println("Failed tenant repos: ");
					for (String next : failedTenantRepos) {
						intr.println(next);
					}
				}
				intr.println("Tenants repos changed: " + numOfChanged + " - Failed to change: " + failedTenantRepos.size() + " Identified for change: " + numOfIdentifiedForChange);
			} else {
				intr.println("Tenant repos identified for change: " + numOfIdentifiedForChange);
			}
        } catch (Exception e) {
        	logException(e, intr);
        	intr.println("An error occured: " + e.getMessage());
        }

    }
    
    /**
     * Prints the stored credentials from the domain DB. If none are stored, reads the flags
     * ECM_RUNS_IN_TEST_MODE and ECM_RUNS_LOCAL from the config file instead and reports them.
     */
    public void _ecmShowMongodbPass(EcmCommandInterpreter intr) {

        boolean ECM_RUNS_IN_TEST_MODE = false;
        boolean ECM_RUNS_LOCAL = false;
    		
        MongoDBPasswordManager passManager = new MongoDBPasswordManager();
        List<String> listResponse = new LinkedList<String>();
        // On a read error the empty list is kept, so the config file branch runs.
        try {
            // Get stored password
            listResponse = passManager.readPasswords();
        } catch (IOException exc) {
            intr.println(exc.getMessage());
        }

        if(listResponse.isEmpty()) {
        	// Data not stored in domain DB
        	intr.println("Data not stored in domain DB: ");
	        Dictionary<String,String> currentRawConfiguration = new Hashtable<String, String>();
	        String MONGO_CONFIG_FILE_FULL_PATH = "config_master/com.sap.ecm.gateway.mongodb.web/test.cfg";
	
	        // Data stored on config file
	        Properties properties = new Properties();
	        BufferedInputStream stream = null;
	
	        try {
	
	            FileInputStream fileInStream = new FileInputStream(MONGO_CONFIG_FILE_FULL_PATH);
	            stream = new BufferedInputStream(fileInStream);
	
	            properties.load(stream);
	
	            Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
	            if (!entrySet.isEmpty()) {
	                for (Map.Entry<Object, Object> entry : entrySet) {
	                    currentRawConfiguration.put((String) entry.getKey(), (String) entry.getValue());
	                }
	            }
	        } catch (FileNotFoundException e) {
	            intr.println(e.getMessage());
	        	return;
	        } catch (IOException e) {
	        	intr.println(e.getMessage());
	            throw new CmisRuntimeException(e.getMessage(), e);
	        } finally {
	            EcmUtils.close(stream);
	        }
	
	        if (currentRawConfiguration != null) {
	            // Check if running in test mode or locally
	            if (currentRawConfiguration.get("ECM_RUNS_IN_TEST_MODE") != null
	                    && currentRawConfiguration.get("ECM_RUNS_IN_TEST_MODE").equals("true")) {
	                ECM_RUNS_IN_TEST_MODE = true;
	            }
	            if (currentRawConfiguration.get("ECM_RUNS_LOCAL") != null
	                    && currentRawConfiguration.get("ECM_RUNS_LOCAL").equals("true")) {
	                ECM_RUNS_LOCAL = true;
	            }
	            
	        }
        } else {
        	// Data stored in domain DB
        	intr.println("Data stored in Domain Db: ");
        	// Two entries hold user and password only; four entries also hold the search user and
        	// password at index 2 and 3. Any other size prints nothing.
        	if(listResponse.size() == 2) {
        		String ECM_MONGODB_USER = listResponse.get(0);
                String ECM_MONGODB_PWD = listResponse.get(1);
        		// show user/password
                // Mongo DB
        		intr.println("Mongo Db userid is :"+ECM_MONGODB_USER);
        		intr.println("Mongo Db Password :"+ECM_MONGODB_PWD);
        	}
        	if(listResponse.size() == 4){
        		String ECM_ELASTICSEARCH_USER = listResponse.get(2);
                String ECM_ELASTICSEARCH_PW = listResponse.get(3);
        		intr.println("Elasticserach userid is :"+ECM_ELASTICSEARCH_USER);
        		intr.println("Mongo Db Password is :"+ECM_ELASTICSEARCH_PW);
        	}
        }
        
        if(ECM_RUNS_IN_TEST_MODE || ECM_RUNS_LOCAL) {
        	if(ECM_RUNS_IN_TEST_MODE) {
        		intr.println("ECM is running in test mode ");
        	}
        	if(ECM_RUNS_LOCAL) {
        		intr.println("ECM is running local ");
        	}
        }
        
    }

    /**
     * Stores user and password only when nothing is stored yet; use the update command to replace
     * existing values.
     */
    public void _ecmSetMongodbUsrPass(EcmCommandInterpreter intr) {
        MongoDBPasswordManager passManager = new MongoDBPasswordManager();
        List<String> listResponse = new LinkedList<String>();

        // Variables
        String mongodbUsrId = null;
        String mongodbPw = null;

        // read command line values
        String arg = intr.nextArgument();
        while (arg != null) {
            if (arg.equals("-mu")) {
                mongodbUsrId = intr.nextArgument();
            } else if (arg.equals("-mp")) {
                mongodbPw = intr.nextArgument();
            } else {
                throw new IllegalArgumentException("wrong argument: " + arg);
            }
            // read next
            arg = intr.nextArgument();
        } // while

        // Both values must be present
        if (mongodbUsrId == null || mongodbPw == null) {
            intr.println(ERROR);
            return;
        }

        // If reading fails the list stays empty, so the write below is still attempted.
        try {
            // Get stored password
            listResponse = passManager.readPasswords();
        } catch (IOException exc) {
            intr.println(exc.getMessage());
        }

        if (!listResponse.isEmpty()) {
            intr.println("User/Password already present in Domain Db ");
            return;
        }

        // Set Password Map
        passManager.setPassword(mongodbUsrId);
        passManager.setPassword(mongodbPw);
        try {
            passManager.writePassword();
        } catch (PasswordException e) {
            intr.println(e.getMessage());
        }
    } //_ecmSetMongodbUsrPass

    /**
     * Stores both credential pairs at once, only when nothing is stored yet. Order gives index 0
     * to 3 as read by the show command.
     */
    public void _ecmSetMongoElasticUsrPass(EcmCommandInterpreter intr) {
        MongoDBPasswordManager passManager = new MongoDBPasswordManager();
        List<String> listResponse = new LinkedList<String>();

        // Variables
        String mongodbUsrId = null;
        String mongodbPw = null;
        String elasticUsrId = null;
        String elasticPw = null;

        // read command line values
        String arg = intr.nextArgument();
        while (arg != null) {
            if (arg.equals("-mu")) {
                mongodbUsrId = intr.nextArgument();
            } else if (arg.equals("-mp")) {
                mongodbPw = intr.nextArgument();
            } else if (arg.equals("-eu")) {
                elasticUsrId = intr.nextArgument();
            } else if (arg.equals("-ep")) {
                elasticPw = intr.nextArgument();
            } else {
                throw new IllegalArgumentException("wrong argument: " + arg);
            }
            // read next
            arg = intr.nextArgument();
        } // while

        // All values must be present
        if (mongodbUsrId == null || mongodbPw == null || elasticUsrId == null || elasticPw == null) {
            intr.println(ERROR);
            return;
        }

        try {
            // Get stored password
            listResponse = passManager.readPasswords();
        } catch (IOException exc) {
            intr.println(exc.getMessage());
        }

        if (!listResponse.isEmpty()) {
            intr.println("User/Password already present in Domain Db ");
            return;
        }

        // Set Password
        passManager.setPassword(mongodbUsrId);
        passManager.setPassword(mongodbPw);
        passManager.setPassword(elasticUsrId);
        passManager.setPassword(elasticPw);
        try {
            passManager.writePassword();
        } catch (PasswordException e) {
            intr.println(e.getMessage());
        }
    } // _ecmSetMongoElasticUsrPass

    /**
     * Overwrites an existing user and password; refuses when nothing is stored, so the set command
     * must run first.
     */
    public void _ecmUpdateMongodbUsrPass(EcmCommandInterpreter intr) {
        MongoDBPasswordManager passManager = new MongoDBPasswordManager();
        List<String> listResponse = new LinkedList<String>();

        // Variables
        String mongodbUsrId = null;
        String mongodbPw = null;

        // read command line values
        String arg = intr.nextArgument();
        while (arg != null) {
            if (arg.equals("-mu")) {
                mongodbUsrId = intr.nextArgument();
            } else if (arg.equals("-mp")) {
                mongodbPw = intr.nextArgument();
            } else {
                throw new IllegalArgumentException("wrong argument: " + arg);
            }
            // read next
            arg = intr.nextArgument();
        } // while

        // Both values must be present
        if (mongodbUsrId == null || mongodbPw == null) {
            intr.println(ERROR);
            return;
        }

        try {
            // Get stored password
            listResponse = passManager.readPasswords();
        } catch (IOException exc) {
            intr.println(exc.getMessage());
        }

        if (listResponse.isEmpty()) {
            intr.println("Mongo DB User/Password not present in Domain Db ");
            intr.println("Set Mongo DB User/Password in Domain Db ");
            return;
        }

        // Set Password
        passManager.setPassword(mongodbUsrId);
        passManager.setPassword(mongodbPw);
        try {
            passManager.writePassword();
        } catch (PasswordException e) {
            intr.println(e.getMessage());
        }
    } //_ecmUpdateMongodbUsrPass

    /**
     * Prints the summed data size per tenant for one repository, given with -r.
     */
    public void _ecmGetStaticDataForTenant(EcmCommandInterpreter intr) {
		String arg = intr.nextArgument();
		String repositoryId = null;

		while (arg != null) {
			if (arg.equals("-r")) {
				repositoryId = intr.nextArgument();
			} else {
				throw new IllegalArgumentException("wrong argument: " + arg);
			}
			// read next
			arg = intr.nextArgument();
		} // while

		if (repositoryId == null) {
			intr.println(ERROR);
			return;
		}

        long size=0l;
		String tenant = null;
        HashMap<String,List<DbStatistic>> result = SystemDao.getInstance().getTenantStatisticData(repositoryId);
        HashMap<String,Long> tenantData = new HashMap<String,Long>();
        if(result != null){
            Set<Map.Entry<String,List<DbStatistic>>> entrySet = result.entrySet();
            for(Map.Entry<String,List<DbStatistic>> entry : entrySet){
                tenant = entry.getKey();
                // A null tenant key keeps the size of the previous entry, or 0 if it is the first.
                if(tenant != null) {
                    // Reset per tenant so sizes do not add up across tenants.
                    size = 0l;
                    List<DbStatistic> value = entry.getValue();
                    for(DbStatistic data : value){
                        size += data.getDataSize();
                    }
                }
                tenantData.put(tenant, size);
            }
        }

        intr.println(tenantData);
	}
}
