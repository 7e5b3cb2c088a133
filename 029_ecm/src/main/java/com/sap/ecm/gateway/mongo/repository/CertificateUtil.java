/*
 * Appends the context's certificate subject to a repository's stored subject list: the config
 * entry is read through SystemDao, the list extended in place, then written back.
 */
package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.repositorydata.RepositoryConfigEntryMongo;
import com.sap.ecm.gateway.mongo.db.RepConfigFetchInfo;

import java.util.List;

public class CertificateUtil {
	public static void addOwnCertificate(EcmContext context, String repId, String certSubject)
	{
		// Runs only when both subjects are non-null and the context's subject differs from
		// certSubject.
		if(certSubject != null && context.getCertificateSubject()!=null && !context.getCertificateSubject().equals(certSubject))
		{
			RepConfigFetchInfo toFetch = new RepConfigFetchInfo();
			RepositoryConfigEntryMongo configEntry = SystemDao.getInstance().getConfigEntry(repId, toFetch,context );
			List<String> certificateSubjects = configEntry.getCertSubjects();
			certificateSubjects.add(context.getCertificateSubject());
			SystemDao.getInstance().setRepKeysOrCertSubjects(configEntry.getRepositoryId(), null, null, certificateSubjects, context);
		}
	}

}
