package com.sap.ecm.gateway.filecontent.store;

import java.io.InputStream;

/**
 * Abstract class used for providing an InputStream for reading files and accessing
 * compression-related properties. 
 */
public abstract class StoreInputStream extends InputStream {
	/**
	 * @return True if the content is compressible.
	 */
	public abstract boolean isCompressible();
}
