/*
 * Stores a document's content as a chunked, optionally compressed and encrypted stream in its own
 * directory. Next to it sits a meta file holding the chunk size, the compression flag, the cipher
 * algorithm (or a no-encryption marker) and the total uncompressed size. Writing creates the
 * directory and a write-protect marker, copies the input into a ChunkedOutputStream and closes it,
 * then writes the meta file and removes the marker; a failure deletes the whole directory. When
 * replication state is given, each buffer read is also handed to a sender thread through two
 * semaphores. Reading loads the meta file first and builds a ChunkedInputStream from its settings.
 */
package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.profiling.ProfilingManager;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkDataReader;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkDataWriter;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkHandlerCreator;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkedInputStream;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkedOutputStream;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkingFactory;
import com.sap.ecm.gateway.multidc.MultiDcClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentStore {
	private static Logger LOG = LoggerFactory.getLogger(ContentStore.class);
	private static final ProfilingManager profilingManager = ProfilingManager.getInstance();
	
	/**
	 * Default chunk size, 2 MiB (2,097,152 bytes); also used when a constructor receives a size of
	 * zero or less.
	 */
	protected static final int DEFAULT_BLOCK_SIZE = 1024*1024*2;
	
	public static final String META_FILE_CHUNK_SIZE_KEY = "ChunkSize";
	public static final String META_FILE_COMPRESS_KEY = "Compression";
	public static final String META_FILE_TOTAL_SIZE   = "TotalSize"; 
	public static final String META_FILE_CRYPTO_ALGORITHM_KEY = "CryptoAlgorithm";
	public static final String NO_ENCRYPTION = "NoEncryption";
	/**
	 * Size of the copy buffer in write; each input read and each replication hand-off moves at
	 * most this many bytes.
	 */
	public static final int BUFFER_SIZE = 16 * 1024;
	/**
	 * Milliseconds write waits for the replication thread to finish one buffer before it gives up
	 * replicating.
	 */
	private static final int REMOTE_TIMEOUT = 10 * 1000;
	
	/**
	 * Chunk handler kind passed to ChunkingFactory for both reading and writing.
	 */
	ChunkingFactory.ChunkDataHandlerType chunkImplType;
	private int chunkSize;
	private boolean useCompression = true;
	private PropertyFileManager propertyFileManager;
	
	public ContentStore(PropertyFileManager propertyFileManager) {
		this(propertyFileManager,ChunkingFactory.ChunkDataHandlerType.MULTIPLE_FILES_PROVIDER);
	}
	
	public ContentStore(PropertyFileManager propertyFileManager, ChunkingFactory.ChunkDataHandlerType type) {
		this(propertyFileManager, type,DEFAULT_BLOCK_SIZE, true);
	}
	
	/**
	 * Constructs a new ContentStore
	 * @param useCompression if false, content is never compressed
	 */
	public ContentStore(PropertyFileManager propertyFileManager, ChunkingFactory.ChunkDataHandlerType type, int chunkSize, boolean useCompression) {
		this.propertyFileManager = propertyFileManager;
		this.chunkImplType = type;
		this.chunkSize = chunkSize;
		this.useCompression = useCompression;
		// A non-positive size would leave no usable chunk length, so it is replaced by the
		// default.
		if (this.chunkSize <= 0) {
			this.chunkSize = DEFAULT_BLOCK_SIZE;
		}
	}
	
	public StoreInputStream read(String filePath, Cipher decipher) throws IOException {
		// The four-argument read replaces a negative length with the total size, so this returns
		// the whole content from the start.
		return read(filePath, 0, -1, decipher);
	}
	
	/**
	 * Returns a stream which transparently expands compressed content.
	 * 
	 * @param decipher Decipher to be used to decrypt the input stream. Will be set to <code>null</code>, if meta file indicates no encryption 
	 */
	public StoreInputStream read(String filePath, long offset, long len, Cipher decipher) throws IOException {
		try {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.enter("%1$s Reading content from %2$s", getClass().getName(), filePath);
			}
			Map<String,String> options = loadMetaFile(filePath);
			// TotalSize is the uncompressed byte count that write stored; it stands in for a
			// negative len.
			long uncompressedSize = Long.valueOf(options.get(META_FILE_TOTAL_SIZE));
			String encryptionAlgorithm = options.get(META_FILE_CRYPTO_ALGORITHM_KEY);
			// A caller's decipher is dropped for content written without a cipher, so plain
			// content is never run through decryption.
			if (NO_ENCRYPTION.equals(encryptionAlgorithm)) {
				decipher = null;
			}
			// The handler uses this store's configured chunk size; loadMetaFile only checks that
			// the meta file's ChunkSize is present.
			ChunkHandlerCreator chunkHandler = getChunkHandler(filePath, chunkSize);
			ChunkDataReader chunkReader = chunkHandler.getChunkReader();
	
			if (len < 0)
				len = uncompressedSize;
	
			// A missing Compression entry parses as false, so such content is read without
			// decompression.
			return read(filePath, chunkReader, offset, len, uncompressedSize, Boolean.valueOf(options.get(META_FILE_COMPRESS_KEY)), decipher);
		} finally {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.exit();
			}
		}
	}
	
	private ChunkHandlerCreator getChunkHandler(String filePath, int chunkSize) throws IOException {
		ChunkHandlerCreator chunkHandler = ChunkingFactory.getChunkHandler(this.chunkImplType, filePath, chunkSize);
		return chunkHandler;
	}
	
	private StoreInputStream read(String filePath, ChunkDataReader chunkProvider, long offset, long len, long uncompressedSize, boolean toBeDecompressed, Cipher decipher) throws IOException
	{
		ChunkedInputStream cis = new ChunkedInputStream(filePath, chunkProvider, offset, len, chunkSize, uncompressedSize, decipher, toBeDecompressed);
		return cis;
	}
	
	
	/**
	 * @param encipher Cipher to be used to encrypt the input stream. If <code>null</code> no encryption is done and the meta file will indicate that 
	 * @throws PartitionException
	 */
	public void write(String filePath, PartitionManager partitionManager, InputStream stream, boolean toBeCompressed, Cipher encipher) throws IOException {
		write(filePath, partitionManager, stream, toBeCompressed, encipher, null);
	}
	
	/**
	 * @param encipher Cipher to be used to encrypt the input stream. If <code>null</code> no encryption is done and the meta file will indicate that 
	 * @param stateInfo the replication information bundled into an object
	 * @throws PartitionException
	 */
	public void write(String filePath, PartitionManager partitionManager, InputStream stream, boolean toBeCompressed, Cipher encipher, MultiDcClient.StateInfo stateInfo) throws IOException {
		// Resources are declared before the try so the failure handlers can close whatever was
		// opened before the error.
		ChunkDataWriter chunkWriter = null;
		ChunkedOutputStream chunks = null;
		long inputStreamSize = 0;
		FileOutputStream protectOS = null;
		// True while a failure would come from this store's side (setup, local write, close, meta
		// file) and false only around reading the caller's stream. The catch blocks use it to tell
		// the two apart.
		boolean errOrigin = true;
		// Released to tell the sender thread that buf holds new data; starts at zero so the sender
		// blocks until the first read.
		Semaphore writeLockSem = null;
		// Released by the sender once a buffer is sent; starts at zero so the copy loop waits for
		// it.
		Semaphore readLockSem = null;
		SyncReplicationWriterThread sender = null;
		SyncReplicationWriterThread.FileChunk chunk = null;
		
		try {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.enter("%1$s Writing content from %2$s, compression: %3$b", getClass().getName(), filePath, toBeCompressed);
			}
			// Create the directory if non-existing
			OperationTracer.traceStartMkdirs(filePath);
			propertyFileManager.createDocumentDirIfNotExists(filePath);
			OperationTracer.traceMkdirsWritten(filePath);
			// The marker exists from here until the meta file is written; a directory still
			// holding it did not complete a write.
			String protectionFilePath = filePath + File.separator + ".write-protect";
			File protectFile = new File(protectionFilePath);
			protectOS = new FileOutputStream(protectFile);
			ChunkHandlerCreator chunkHandler = getChunkHandler(filePath, chunkSize);
			chunkWriter = chunkHandler.getChunkWriter();
			Map<String, String> options = new HashMap<>();
			options.put(META_FILE_CHUNK_SIZE_KEY, String.valueOf(chunkSize));
			
			// The effective flag is recorded in the meta file so reads decompress exactly when the
			// chunks were compressed.
			toBeCompressed = toBeCompressed && useCompression;
			options.put(META_FILE_COMPRESS_KEY, String.valueOf(toBeCompressed));

			if (encipher != null) {
				String algorithm = encipher.getAlgorithm();
				// With a cipher whose algorithm is null, no crypto entry is written at all, unlike
				// the explicit NoEncryption marker for a null cipher.
				if (algorithm != null) {
					options.put(META_FILE_CRYPTO_ALGORITHM_KEY, algorithm);
				}
			} else {
				options.put(META_FILE_CRYPTO_ALGORITHM_KEY, NO_ENCRYPTION);
			}
			
			// Runs after the directory and marker exist, so an invalid partition still leads to
			// cleanup through the IOException handler with errOrigin true.
			checkStatus(partitionManager, filePath);
			
			byte[] buf = new byte[BUFFER_SIZE];
			// Starting at 1 lets the loop run at least once; it ends after the read that returns
			// -1.
			int read = 1;

			chunks = new ChunkedOutputStream(chunkWriter, chunkSize, encipher, useCompression && toBeCompressed);
			
			if (stateInfo != null) {
				writeLockSem = new Semaphore(0);
				readLockSem = new Semaphore(0);
				sender = new SyncReplicationWriterThread(stateInfo.getOutputStream(), writeLockSem, readLockSem);
				// The chunk wraps buf itself, so the sender works on the same bytes the loop just
				// filled.
				chunk = new SyncReplicationWriterThread.FileChunk(buf, 0, buf.length);
				sender.setBuffer(chunk);
				sender.start();
			}
			OperationTracer.traceWriteContent(filePath);
			
			while (read >= 0) {
				errOrigin = false;
				
				read = stream.read(buf);

				if (stateInfo != null) {
					// At end of stream the length -1 is passed on too, so the sender is released
					// one last time.
					chunk.setLength(read);
					writeLockSem.release();
				}
				
				if (read != -1) {
					inputStreamSize += read;
					
					if (profilingManager.isProfilingEnabled()) {
						profilingManager.enter("%1$s Writing to disk, path:  %2$s, bytes: %3$d", getClass().getName(), filePath, read);
					}
					try {
						// Switched to true only for the local write, so an IOException here is
						// treated as a store failure rather than an input failure.
						errOrigin = true;
						chunks.write(buf, 0, read);
					} finally {
						if (profilingManager.isProfilingEnabled()) {
							profilingManager.exit();
						}
					}
				}
				
				if (stateInfo != null) {
					try {
						// Waiting here before the next stream.read keeps buf from being
						// overwritten while the sender still uses it.
						boolean hasWritten = readLockSem.tryAcquire(REMOTE_TIMEOUT, TimeUnit.MILLISECONDS);
						
						if (!sender.wasSuccessful() || !hasWritten) {
							// Clearing stateInfo stops further hand-offs for the rest of this
							// write and keeps cleanup from aborting the remote content.
							stateInfo = null;
							
							if (hasWritten) {
								LOG.error("Synchronous replication thread could not write, giving up replication");
							} else {
								LOG.error("Synchronous replication thread could not write, timeout in remote call");
							}
						}
					} catch (InterruptedException e) {
						stateInfo = null;
						LOG.error("Synchronous replication was interrupted", e);
					}
				}
			}
			
			// From here on, failures come from closing chunks or writing the meta file, so they
			// count as store errors.
			errOrigin = true;
			
			if (chunks != null) {
				chunks.close();
			}
			
			OperationTracer.traceContentWritten(filePath);

			chunkWriter.close();
			// The total counts bytes read from the input, before compression or encryption.
			options.put(META_FILE_TOTAL_SIZE, String.valueOf(inputStreamSize));
			OperationTracer.traceWriteMetafile(filePath);
			// The meta file is written only after all chunks are closed, so its presence implies
			// the chunk data was fully written.
			writeMetaFile(filePath, options);
			OperationTracer.traceMetafileWritten(filePath);
			protectOS.close();

			boolean couldDelete = protectFile.delete();
			if (!couldDelete) {
				LOG.error("Failed to delete protection file " + protectionFilePath);
			}
		} catch (IOException ex) {
			// Store errors that look like a full partition are logged at info and skip
			// diagnostics; other store errors are logged at error with a directory listing.
			final boolean isRelevantError = errOrigin && !FileUtils.probablyNoSpaceLeftOnPartition(ex);
			final Level level = (isRelevantError ? Level.ERROR : Level.INFO);
			logFailingReadOrWrite(level, errOrigin, ex, inputStreamSize);
			if (isRelevantError) {
				doDiagnostics(filePath);
			}
			doCleanupAfterFailure(filePath, protectOS, chunks, chunkWriter, stateInfo);
			// Store-side failures are wrapped in PartitionException; failures reading the caller's
			// stream are rethrown unchanged.
			if (errOrigin) {
				throw new PartitionException("Error in write operation of Content Store", ex);
			} else {
				throw ex;
			}
		} catch (CmisBaseException ex) {
			logFailingReadOrWrite(Level.INFO, errOrigin, ex, inputStreamSize);
			doCleanupAfterFailure(filePath, protectOS, chunks, chunkWriter, stateInfo);
			throw ex;
		} catch (RuntimeException ex) {
			logFailingReadOrWrite(Level.ERROR, errOrigin, ex, inputStreamSize);
			doDiagnostics(filePath);
			doCleanupAfterFailure(filePath, protectOS, chunks, chunkWriter, stateInfo);
			throw ex;
		}
			 finally {
				if (profilingManager.isProfilingEnabled()) {
					profilingManager.exit();
				}
			}
	}

	public final void logFailingReadOrWrite(Level level, boolean errOrigin, Exception ex, long inputStreamSize) {
		// errOrigin false means the input stream failed and is reported as Read; true is reported
		// as Write.
		final String operationStr = errOrigin ? "Write" : "Read";
		String logMessage = operationStr + " operation failed in Content store after reading " + inputStreamSize + " bytes from input stream. " +
				"Exception: " + ex.getMessage() + ". Doing now cleanup.";
		
		if (level == Level.ERROR) {
			LOG.error(logMessage, ex);
		} else {
			LOG.info(logMessage, ex);
		}
	}
	
	private void checkStatus(PartitionManager partitionManager, String filePath) throws IOException {
		try {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.enter("%1$s Check if partition attached %2$s", getClass().getName(), filePath);
			}
			// Without a partition manager no partition check is done.
			if(partitionManager != null)
			{ 
				// An invalid partition throws IOException, which write handles like any store-side
				// error.
				boolean isValid = partitionManager.isValid(partitionManager.getPartition(filePath));
				if(!isValid)
				{
					throw new IOException("Failed to write content to path "+ filePath+". NFS mount is not attached or invalid.");
				}
			}
		} finally {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.exit();
			}
		}
	}

	/**
	 * Each step catches and logs its own failure so the later steps, above all the directory
	 * deletion, still run.
	 */
	private static void doCleanupAfterFailure(String filePath, FileOutputStream protectOS, ChunkedOutputStream chunks, ChunkDataWriter chunkWriter, MultiDcClient.StateInfo stateInfo) {
		FileUtils.closeQuietly(chunks, filePath);
		try {
			if (chunkWriter != null) {
				chunkWriter.close();
			}
		} catch (Exception ee) {
			LOG.debug("Closing of chunkWriter failed.", ee);
		}
		if (protectOS != null) {
			try {
				protectOS.close();
				protectOS = null;
			} catch (IOException ioe) {
				LOG.error("Closing stream of protection failed in path " + filePath, ioe);
			}
		}
		try {
			// Removes the partial chunks, the marker and any meta file of the failed write.
			boolean ok = FileUtils.deleteRecursive(new File(filePath));
			LOG.debug("Cleanup of path " + filePath + " success: " + ok);
		} catch (Exception ee) {
			LOG.error("Cleanup of path " + filePath + " failed.", ee);
		}
		// Still set only if replication was not given up during the copy loop.
		if (stateInfo != null) {
			try {
				stateInfo.getMultiDcClient().abortCreateContent(stateInfo);
			} catch (IOException e) {
				LOG.error("Exception while aborting MultiDC replication", e);
			}
		}
	}

	/**
	 * Returns a reader for path with the configured chunk size, without loading the meta file.
	 */
	public ChunkDataReader getChunkReader(String path) throws IOException
	{
		ChunkHandlerCreator chunkHandler = getChunkHandler(path, chunkSize);
		return chunkHandler.getChunkReader();
	}
	
	public boolean delete(String filePath) {
		try {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.enter("%1$s Deleting content from %2$s", getClass().getName(), filePath);
			}
			File f = new File(filePath);
			// Failure is logged and returned as false, not thrown.
			boolean ok = FileUtils.deleteRecursive(f);
			if (!ok) {
				LOG.error("Failed to delete document folder " + filePath);
			}
			return ok;
		} finally {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.exit();
			}
		}
	}
	
	/**
	 * Collects names found two levels below filePath: for each child directory of filePath, the
	 * names of all its entries. Plain files directly under filePath are skipped.
	 */
	public List<String> getLeafIds(String filePath) {
		List<String> ids = new ArrayList<String>();
		addIdsRecursive(ids, new File(filePath));
		return ids;
	}

	public void writeMetaFile(String filePath, Map<String, String> options) throws IOException {

		try {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.enter("%1$s writeMetaFile in %2$s", getClass().getName(), filePath);
			}
			propertyFileManager.writeDefaultMetaFile(filePath, options);		
		} finally {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.exit();
			}
		}
	}
	
	public Map<String, String> loadMetaFile(String filePath) throws IOException {

		try {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.enter("%1$s writeMetaFile in %2$s", getClass().getName(), filePath);
			}

			Map<String, String> options = propertyFileManager.loadDefaultMetaFile(filePath);

			// ChunkSize is the only entry checked; a meta file without it is rejected with an
			// IOException.
			Object sz = options.get(META_FILE_CHUNK_SIZE_KEY);
			if (sz == null) {
				LOG.error("Illegal block size in metadata file " + sz);
				throw new IOException("unknown chunk size in metdata file");
			}

			return options;
		} finally {
			if (profilingManager.isProfilingEnabled()) {
				profilingManager.exit();
			}
		}
	}
		
	private static void addIdsRecursive(List<String> ids, File dir) {
		if(dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File f: files) {
				addIdsFromDir(ids, f);
			}
		}
	}
	
	private static void addIdsFromDir(List<String> ids, File dir) {
		if(dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File f: files) {
				ids.add(f.getName());
			}
		}
	}
	
	public int getBlockSize() {
		return chunkSize;
	}
	
	/**
	 * Logs one error listing the failed path, its parent and up to three ancestors counted from
	 * the root. Example: for /a/b/c/d/e the parent is /a/b/c/d, and the ancestors reversed are /,
	 * /a, /a/b, /a/b/c. So /a and /a/b are listed in full, and /a/b/c only gets a child count.
	 */
	private static void doDiagnostics(String filePath) {
		StringBuilder diagMessages = new StringBuilder();
		diagMessages.append("Listing children:\n");
		File dir = new File(filePath);
		listFolder(dir, diagMessages);
		diagMessages.append("Listing parent folder:\n");
		dir = dir.getParentFile();
		listFolder(dir, diagMessages);
		List<File> ancestors = new ArrayList<>();
		File ancestor = dir.getParentFile();
		while(ancestor != null) {
			ancestors.add(ancestor);
			ancestor = ancestor.getParentFile();
		}
		// Reversal puts the root first, so indexes 1 to 3 count down from the top of the tree.
		Collections.reverse(ancestors);
		if (ancestors.size() > 1) {
			dir = ancestors.get(1);
			diagMessages.append("Listing children from " + dir.getAbsolutePath()).append('\n');
			listFolder(dir, diagMessages);
		}
		if (ancestors.size() > 2) {
			dir = ancestors.get(2);
			diagMessages.append("Listing children from " + dir.getAbsolutePath()).append('\n');
			listFolder(dir, diagMessages);
		}
		// The fourth level reports only a child count and, when it has more than one child, the
		// first child.
		if (ancestors.size() > 3) {
			dir = ancestors.get(3);
			File[] children = dir.listFiles();
			if (children == null) {
				diagMessages.append(dir.getAbsolutePath() + " is not a directory or cannot be read.\n");
			} else {
				diagMessages.append("Folder " + dir.getAbsolutePath() + " has " + children.length + " children.").append('\n');
				if (children.length > 1) {
					diagMessages.append("First child is " + children[0].getAbsolutePath()).append('\n');
				}
			}
		}
		// The path named in the message is the last directory inspected, not necessarily filePath.
		LOG.error("IO exception diagnostics for path '" + dir.getAbsolutePath() + "': " + diagMessages.toString());
	}
	
	private static void listFolder(File dir, StringBuilder diagMessages) {
		// dir is null when the failed path has no parent.
		if (dir == null) {
			return;
		}
		// listFiles returns null when dir is not a directory or cannot be read.
		File[] children = dir.listFiles();
		if (children == null) {
			diagMessages.append(dir.getAbsolutePath() + "is not a directory or cannot be read.\n");
		} else {
			for (File f: children)
			{
				boolean canRead = f.canRead();
				boolean canWrite = f.canWrite();
				diagMessages.append("Found file " + f.getAbsolutePath() + ", readable: " + canRead + ", writeable: " + canWrite).append('\n');
			}
		}
	}
	
}
