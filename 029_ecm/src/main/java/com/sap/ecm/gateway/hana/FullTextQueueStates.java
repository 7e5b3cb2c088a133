package com.sap.ecm.gateway.hana;

/**
 * Selects which index queue entries a query covers.
 */
public enum FullTextQueueStates {
	ERROR,  	/* => entries in index queues with errors */
	NEW,    	/* => entries of index queues to be indexed */
	NOERROR,	/* => entries of index queues processed without errors */
	ALL;		/* => all index queue entries */
}
