/*
 * Runs a fixed sequence of timed write, read and ranged-read experiments against ContentStore
 * instances and streams the results to the HTTP response as an HTML page. Each experiment
 * generates a document, writes it through a freshly built ContentStore kept in the cs field, then
 * times reads through that same store, so every read must follow the create for the path it uses.
 * Timings from the seek experiments are combined into a ChunkConfig, which picks a chunk kind and
 * a chunk size. That config then drives the final 2 GiB seek measurements. Every encrypted run
 * uses the one AES key created in the constructor, so any document can be decrypted by any later
 * read.
 */
package com.sap.ecm.gateway.performance.servlet;

import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkingFactory;
import com.sap.ecm.gateway.filecontent.store.ContentStore;
import com.sap.ecm.gateway.filecontent.store.Encryptor;
import com.sap.ecm.gateway.filecontent.store.PropertyFileManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Performance checks of basic content store features, run on GET and reported as HTML.
 * The servlet instantiates the content store classes under test directly, so the
 * content store does not have to be installed and configured in the targeted
 * environment. Test documents are written below the root directory set in
 * ContentStoreTestFileHelper.
 */
public class ContentStorePerformanceServlet extends HttpServlet {

    private static final long serialVersionUID = -2578787501469346736L;
    /**
     * Passed as the content id to both getContentEncipher and getContentDecipher, so the two
     * ciphers are built from the same inputs and match each other.
     */
    private static final String CONTENT_ID_DUMMY = "";
    /**
     * Milliseconds; each chunk size is tested against this limit by comparing it with the largest
     * of its four scaled seek timings.
     */
    private static final int MAX_ALLOWABLE_SEEK_TIME = 100;
    /**
     * Key length in bits, passed to Encryptor.getNewKey.
     */
    private static final int AES_128_KEY_SIZE = 128;
    /**
     * Replaced by every createContentStoreObject call; the read helpers use whichever store was
     * built last, so a path must be read right after it is written.
     */
    private ContentStore cs;
    /**
     * The toString of this enum and the three below returns the label that is placed into the
     * report text.
     */
    private enum ChunkKind {
        ZIP("zipped"), INDIVIDUAL("individual");
        private String name;
        private ChunkKind(String name) {
        	this.name = name;
        }
		public String toString() {
			return name;
		}
    };
    
    private enum Compression {
    	YES("compressed"), NO("uncompressed");
        private String name;
        private Compression(String name) {
        	this.name = name;
        }
		public String toString() {
			return name;
		}
    }

    private enum Encryption {
    	YES("encrypted"), NO("cleartext");
        private String name;
        private Encryption(String name) {
        	this.name = name;
        }
		public String toString() {
			return name;
		}
    }

    private enum TextKind {
    	READABLE("readable"), RANDOM("random");
        private String name;
        private TextKind(String name) {
        	this.name = name;
        }
		public String toString() {
			return name;
		}
    }

    /**
     * Result of the chunk tuning: kind comes from the chunk-count seek test, sizeInMiB from the
     * chunk-size seek test, and factor is the ratio of zipped to individual seek time, capped at 1
     * when individual chunks win.
     */
    private class ChunkConfig {
        public ChunkKind kind;
        public int sizeInMiB;
        public double factor;
    }

    /**
     * One Encryptor and one key per servlet instance; every encipher and decipher in this servlet
     * uses that same key.
     */
    private Encryptor encryptor = new Encryptor();
    private byte[] key;

    public ContentStorePerformanceServlet() throws ServletException {
        super();
        try {
        	// If key generation fails, the servlet cannot be constructed, because the exception is
        	// wrapped in a ServletException and rethrown.
        	key = encryptor.getNewKey(AES_128_KEY_SIZE);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new ServletException(e);
        }
    }

    /**
     * Runs the experiments in a fixed order: the cleartext timings from the first test are reused
     * as the baseline in the fourth test. The ChunkConfig from the chunk-count test is completed
     * by the chunk-size test and then read by both testFinal calls. The flush after each test
     * sends partial results to the client before the next long run starts.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        PrintWriter printWriter = response.getWriter();

        printWriter.println("<html><body>");
        printWriter.println("Content Store Performance Tests");
        printWriter.println("<br>");
        printWriter.println("<br>");
        
        // Test different components and features of content store individually
        // and measure them.
        
        long[] cleartext = testwriteReadCleartextVsEncrypted(printWriter);
        printWriter.println("<br>");
        printWriter.flush();
        testWriteReadUncompressedVsCompressed(TextKind.READABLE, printWriter);
        printWriter.println("<br>");
        printWriter.flush();
        testWriteReadUncompressedVsCompressed(TextKind.RANDOM, printWriter);
        printWriter.println("<br>");
        printWriter.flush();
        testWriteReadCompressedEncryptedVsUncompressedCleartext(cleartext, printWriter);
        printWriter.println("<br>");
        printWriter.flush();
        ChunkConfig preferredChunkConfig = testSeekCompressedEncryptedRandomChunkedFiles(printWriter);
        printWriter.println("<br>");
        printWriter.flush();
        testSeekCompressedEncryptedRandomFiles(preferredChunkConfig, printWriter);
        printWriter.println("<br>");
        printWriter.flush();
        
        // Measure seeking with the chunk configuration chosen above
        
        testFinal(TextKind.READABLE, preferredChunkConfig, printWriter);
        printWriter.println("<br>");
        printWriter.flush();
        testFinal(TextKind.RANDOM, preferredChunkConfig, printWriter);
        printWriter.println("<br>");
        printWriter.flush();

        printWriter.println("</body></html>");
    
    }
	
    /* Tests */
    private long[] testwriteReadCleartextVsEncrypted(PrintWriter printWriter) throws IOException {
        printWriter.println("Comparing writing and reading a cleartext versus an encrypted file...");
        printWriter.println("<br>");
        
        // Both runs use readable text and no compression, so encryption is the only setting that
        // changes between them.
        long[] cleartext = writeReadFile(TextKind.READABLE, Compression.NO, Encryption.NO);
        long[] encrypted = writeReadFile(TextKind.READABLE, Compression.NO, Encryption.YES);
        
        printWriter.println("Writing a 100 MiB cleartext file: " + cleartext[0] + " ms");
        printWriter.println("<br>");
        printWriter.println("Reading a 100 MiB cleartext file: " + cleartext[1] + " ms");
        printWriter.println("<br>");
        printWriter.println("Writing a 100 MiB encrypted file: " + encrypted[0] + " ms (" + toPercentage(encrypted[0], cleartext[0]) + " of cleartext case)");
        printWriter.println("<br>");
        printWriter.println("Reading a 100 MiB encrypted file: " + encrypted[1] + " ms (" + toPercentage(encrypted[1], cleartext[1]) + " of cleartext case)");
        printWriter.println("<br>");
        
        // Returned so that a later test can compare against this baseline without writing the
        // cleartext file again.
        return cleartext;
    }

    /**
     * Gives value as a percentage of ofValue, truncated to two decimals by integer division: 1234
     * of 1000 gives 12340000/1000 = 12340, and 12340/100.0 = 123.4%. Because the division is on
     * longs, an ofValue of 0 throws ArithmeticException.
     */
    private String toPercentage(long value, long ofValue) {
        return (value * 10000 / ofValue / 100.0) + "%";
    }

    /**
     * Returns {write ms, read ms} for one 100 MiB document. The chunk size is set to the whole
     * content size, so the document is written as a single chunk.
     */
    private long[] writeReadFile(TextKind textKind, Compression compression, Encryption encryption) throws IOException {
        // 100 * 1024 * 1024 = 104857600, which still fits in the int that it is cast to below.
        long size = 100 * 1024 * 1024;
        long[] result = new long[2];
        InputStream testDataStream;
        if (textKind == TextKind.READABLE) {
        	testDataStream = new ContentStoreTestUtils.TextDataTestInputStream(size);
        } else {
        	testDataStream = new ContentStoreTestUtils.RandomDataTestInputStream(size);
        }
        // The write timing covers building the ContentStore, generating the path and writing the
        // whole generated stream.
        long startTime = System.currentTimeMillis();
        String csPath = createContentStoreObject(testDataStream, ChunkingFactory.ChunkDataHandlerType.MULTIPLE_FILES_PROVIDER, (int) size, getEncipher(encryption), compression == Compression.YES);
        long stopTime = System.currentTimeMillis();
        result[0] = stopTime - startTime;
        // Decryption must use the same Encryption setting as the write, so that getDecipher
        // returns the counterpart of the encipher used above.
        result[1] = read(csPath, size, (int) size, getDecipher(encryption));
        testDataStream.close();
        return result;
    }

    /**
     * Builds a new ContentStore with the given chunk handler, chunk size and compression flag,
     * stores it in cs, and writes the stream under a freshly generated unique path. It then closes
     * the input stream and returns that path.
     */
    private String createContentStoreObject(InputStream testDataGeneratorIS, ChunkingFactory.ChunkDataHandlerType dataHandlerType, int chunkSize, Cipher cipher, boolean useCompression) throws IOException {
		cs = new ContentStore(new PropertyFileManager(), dataHandlerType, chunkSize, useCompression);
		final String path = ContentStoreTestFileHelper.generateDocumentPath();
		cs.write(path, null, testDataGeneratorIS, true, cipher);
		testDataGeneratorIS.close();
		return path;
    }
    
    /**
     * NullCipher passes data through unchanged, so cleartext runs go through the same
     * cipher-taking write and read calls as encrypted runs.
     */
    private static Cipher NULL_CIPHER = new NullCipher();
    
    /**
     * GeneralSecurityException is wrapped in IOException so that callers only need to handle
     * IOException.
     */
    Cipher getEncipher(Encryption encryption) throws IOException { 
		try {
			return encryption == Encryption.YES ? encryptor.getContentEncipher(CONTENT_ID_DUMMY, key)
					: NULL_CIPHER;
		} catch (GeneralSecurityException exc) {
			throw new IOException("Could not generate encryption key", exc);
		}
	}
    
    /**
     * Mirrors getEncipher with the same content id and key, so a decipher from here undoes an
     * encipher from there for the same Encryption value.
     */
    Cipher getDecipher(Encryption encryption) throws IOException { 
		try {
			return encryption == Encryption.YES 
				? encryptor.getContentDecipher(CONTENT_ID_DUMMY, key)
				: NULL_CIPHER;
		} catch (GeneralSecurityException exc) {
			throw new IOException("Could not generate encryption key", exc);
		}
	}

    private long read(String path, long contentSize, int chunkSize, Cipher cipher) throws IOException {

        InputStream is = null;
        // The timing covers opening the stream through cs.read as well as draining it completely.
        long startTime = System.currentTimeMillis();
        is = cs.read(path, cipher);        
        read(is);
        long stopTime = System.currentTimeMillis();
        return stopTime - startTime;
    }

	/**
	 * Drains the stream into a NullOutputStream, so the measured time covers producing the bytes
	 * and not storing them.
	 */
	private void read(InputStream is) throws IOException {
		final OutputStream os = new ContentStoreTestUtils.NullOutputStream();
        readEntireStream(is, os);
	}

    /**
     * Reads until read returns -1. A return of 0 does not end the loop; it only skips the write.
     * Both streams are closed when the loop finishes.
     */
    private void readEntireStream(InputStream is, OutputStream os) throws IOException {
        int read = 0;
        // 512 KiB buffer, so a 100 MiB read takes about 200 read calls.
        byte[] readBuf = new byte[512 * 1024];
        while(read >= 0) {
             read = is.read(readBuf, 0, readBuf.length);
             if (read > 0) {
                 os.write(null, 0 , read);
             }
        }
        os.close();
        is.close();
    }

    /**
     * Both runs are encrypted, so compression is the only setting that changes between the two
     * measurements.
     */
    private void testWriteReadUncompressedVsCompressed(TextKind textKind, PrintWriter printWriter) throws IOException {
        printWriter.println("Comparing writing and reading an uncompressed versus a compressed " + textKind.toString() + " file...");
        printWriter.println("<br>");
        
        long[] uncompressed = writeReadFile(textKind, Compression.NO, Encryption.YES);
        long[] compressed = writeReadFile(textKind, Compression.YES, Encryption.YES);
        
        printWriter.println("Writing a 100 MiB uncompressed, " + textKind.toString() + " file: " + uncompressed[0] + " ms");
        printWriter.println("<br>");
        printWriter.println("Reading a 100 MiB uncompressed, " + textKind.toString() + " file: " + uncompressed[1] + " ms");
        printWriter.println("<br>");
        printWriter.println("Writing a 100 MiB compressed, " + textKind.toString() + " file: " + compressed[0] + " ms (" + toPercentage(compressed[0], uncompressed[0]) + " of uncompressed case)");
        printWriter.println("<br>");
        printWriter.println("Reading a 100 MiB compressed, " + textKind.toString() + " file: " + compressed[1] + " ms (" + toPercentage(compressed[1], uncompressed[1]) + " of uncompressed case)");
        printWriter.println("<br>");        
    }

    private void testWriteReadCompressedEncryptedVsUncompressedCleartext(long[] cleartext, PrintWriter printWriter) throws IOException {
        printWriter.println("Comparing writing and reading a compressed encrypted versus an uncompressed cleartext " + TextKind.READABLE.toString() + " file...");
        printWriter.println("<br>");
        
        // Divided by the earlier uncompressed cleartext timings passed in, so the reported
        // percentage shows the combined cost of compression and encryption.
        long[] compressedEncrypted = writeReadFile(TextKind.READABLE, Compression.YES, Encryption.YES);
        
        printWriter.println("Writing a 100 MiB compressed encrypted file: " + compressedEncrypted[0] + " ms (" + toPercentage(compressedEncrypted[0], cleartext[0]) + " of uncompressed cleartext case)");
        printWriter.println("<br>");
        printWriter.println("Reading a 100 MiB compressed encrypted file: " + compressedEncrypted[1] + " ms (" + toPercentage(compressedEncrypted[1], cleartext[1]) + " of uncompressed cleartext case)");
        printWriter.println("<br>");
    }

    /**
     * Measures ranged reads on files of 8, 16, 32, 64 and 128 Ki chunks of 1 KiB, once per chunk
     * kind. It sums the four per-position timings of each kind across all file sizes. The averaged
     * zip-to-individual ratio then decides the chunk kind.
     */
    private ChunkConfig testSeekCompressedEncryptedRandomChunkedFiles(PrintWriter printWriter) throws IOException {
        printWriter.println("Comparing seeking to chunk starts for different chunk numbers...");
        printWriter.println("<br>");
        
        // One slot per seek position, in the order used by seekReadFromChunkStart: first, first,
        // last, mid.
        long[] seekByChunkNumberIndividualSum = new long[4];
        long[] seekByChunkNumberZipSum = new long[4];
                
        // Five iterations: 8192, 16384, 32768, 65536 and 131072 chunks, which is 8 MiB up to 128
        // MiB of content.
        for (int chunkNumber=8 * 1024; chunkNumber<=128 * 1024; chunkNumber*=2) {
        	long[] seekByChunkNumberIndividual = testSeekCompressedEncryptedRandomChunkedFile(ChunkKind.INDIVIDUAL, chunkNumber, printWriter);
        	printWriter.flush();
        	long[] seekByChunkNumberZip = testSeekCompressedEncryptedRandomChunkedFile(ChunkKind.ZIP, chunkNumber, printWriter);
        	printWriter.flush();
        	addTimesVectors(seekByChunkNumberIndividualSum, seekByChunkNumberIndividual);
        	addTimesVectors(seekByChunkNumberZipSum, seekByChunkNumberZip);
        }

        // Determine preferred chunk kind and multiplication factor over chunk number range
        double factorSum = 0;
        for (int i=0; i<seekByChunkNumberZipSum.length; i++) {
        	// Double division: a zero individual sum gives Infinity, or NaN if the zip sum is zero
        	// too, instead of throwing an exception.
        	factorSum += (double)seekByChunkNumberZipSum[i] / (double)seekByChunkNumberIndividualSum[i];
        }
        ChunkConfig preferredChunkConfig = new ChunkConfig();
        // Example: zip sums {200, 220, 180, 200} over individual sums of 100 each give ratios 2.0,
        // 2.2, 1.8 and 2.0, so the factor is 2.0. A NaN factor fails the > 1 test and selects ZIP.
        preferredChunkConfig.factor = factorSum / (double)seekByChunkNumberZipSum.length;
        
        // Decide if seek from individual chunk is at least as fast as seek from zipped chunk
        // Yes = use individual chunks (and calculate performance impact), no = use zipped chunks
        if (preferredChunkConfig.factor > 1) {
        	// Zipped seeks were slower on average, so individual chunks are chosen; the factor
        	// becomes 1 because later timings are already taken with individual chunks.
        	preferredChunkConfig.kind = ChunkKind.INDIVIDUAL;
        	preferredChunkConfig.factor = 1;
        } else { 
        	// Zipped chunks are chosen, and the factor (at most 1) is kept. It scales the later
        	// individual-chunk timings to estimate zipped performance.
        	preferredChunkConfig.kind = ChunkKind.ZIP;
        }
        printWriter.println("Recommended chunk kind is: " + preferredChunkConfig.kind.toString());
        printWriter.println("<br>");

        return preferredChunkConfig;
    }

    private long[] testSeekCompressedEncryptedRandomChunkedFile(ChunkKind fileKind, int chunkNumber, PrintWriter printWriter) throws IOException {
        long[] seekByChunkNumber = seekCompressedEncryptedRandomChunkedFile(fileKind, chunkNumber);
        
        printWriter.print("Seeking a compressed, encrypted file of " + chunkNumber + " " + fileKind.toString() + " chunks (first, first, last, mid): ");
        printTimesVector(seekByChunkNumber, printWriter);
        printWriter.println("<br>");
        
        return seekByChunkNumber;
    }

    /**
     * Writes compressed, encrypted text data of chunkNumber chunks of 1 KiB each, using either the
     * zip handler or the multiple-files handler, and times four 1 KiB ranged reads on it.
     */
    private long[] seekCompressedEncryptedRandomChunkedFile(ChunkKind fileKind, int chunkNumber) throws IOException {
        int chunkSize = 1024; // 1 KiB
        // Computed in int before widening: the largest case, 131072 * 1024 = 134217728, still
        // fits.
        long streamLen = chunkNumber * chunkSize;
		ChunkingFactory.ChunkDataHandlerType chunkHandler =
	        fileKind == ChunkKind.ZIP ?
	        ChunkingFactory.ChunkDataHandlerType.APACHE_ZIP_PROVIDER :
	        ChunkingFactory.ChunkDataHandlerType.MULTIPLE_FILES_PROVIDER;
    	InputStream testDataIS = new ContentStoreTestUtils.TextDataTestInputStream(streamLen);
        Cipher encipher = getEncipher(Encryption.YES);
        String csPath = createContentStoreObject(testDataIS, chunkHandler, chunkSize, encipher, true);

        Cipher decipher = getDecipher(Encryption.YES);
        return seekReadFromChunkStart(csPath, streamLen, chunkSize, 1024, decipher);
    }

    private long[] seekReadFromChunkStart(String path, long contentSize, int chunkSize, int len, Cipher cipher) throws IOException {
        long[] result = new long[4];
        // Offset 0 is read twice, so the first and a repeated read of the same range are reported
        // separately.
        result[0] = readFromOffset(path, 0, len, cipher);
        result[1] = readFromOffset(path, 0, len, cipher);
        // contentSize - chunkSize is the start of the last chunk.
        result[2] = readFromOffset(path, contentSize - chunkSize, len, cipher);
        // The integer division rounds the midpoint down to a chunk boundary: with 8192 chunks this
        // gives 4096 * 1024 = 4194304.
        result[3] = readFromOffset(path, ((contentSize / chunkSize) / 2) * chunkSize, len, cipher);
        return result;
    }
    
    /**
     * Adds right into left element by element; left is changed in place and right must be at least
     * as long as left.
     */
    private void addTimesVectors(long[] left, long[] right) {
        for (int i=0; i<left.length; i++) {
            left[i] += right[i];
        }
    }

    /**
     * Tries single-chunk documents of 1, 2, 4, 8 and 16 MiB and scales their seek timings by the
     * chosen factor. It sets sizeInMiB to the last tested size whose slowest scaled timing is
     * under the limit, and keeps 1 MiB when no size passes.
     */
    private void testSeekCompressedEncryptedRandomFiles(ChunkConfig preferredChunkConfig, PrintWriter printWriter) throws IOException {
        printWriter.println("Comparing seeking within chunk for different chunk sizes...");
        printWriter.println("<br>");

        preferredChunkConfig.sizeInMiB = 1;
        for (int chunkSize=1; chunkSize<=16; chunkSize*=2) {
	        // These documents always use individual chunks; the factor is what turns the timings
	        // into an estimate for zipped chunks.
	        long[] seekByChunkSize = seekCompressedEncryptedRandomFile(chunkSize);
	        
	        // Add performance impact of individual chunks over zipped chunks (or vice versa)
	        multiplyTimesVector(seekByChunkSize, preferredChunkConfig.factor);
	        
	        printWriter.print("Seeking a " + chunkSize + " MiB compressed, encrypted chunk (begin, begin, end, mid): ");
	        printTimesVector(seekByChunkSize, printWriter);
	        printWriter.println("<br>");
	        printWriter.flush();
	        
	        // Sorting changes the order of the array, so it has to come after printing; afterwards
	        // the last element is the slowest timing.
	        Arrays.sort(seekByChunkSize);
	        // Sizes are tested in increasing order, so a larger passing size replaces a smaller
	        // one, even if a size in between failed.
	        if (seekByChunkSize[seekByChunkSize.length-1] < MAX_ALLOWABLE_SEEK_TIME) {
	        	preferredChunkConfig.sizeInMiB = chunkSize;
	        }
        }
        printWriter.println("Recommended chunk size for seek times under " + MAX_ALLOWABLE_SEEK_TIME + " ms: " + preferredChunkConfig.sizeInMiB + " MiB");
        printWriter.println("<br>");
    }

    private long[] seekCompressedEncryptedRandomFile(int sizeInMib) throws IOException {
        // The content size equals the chunk size, so each document holds exactly one chunk; 16 MiB
        // gives 16777216 bytes.
        int chunkSize = sizeInMib * 1024 * 1024;
    	InputStream testDataIS = new ContentStoreTestUtils.RandomDataTestInputStream(chunkSize);
        Cipher encipher = getEncipher(Encryption.YES);
        String csPath = createContentStoreObject(testDataIS, ChunkingFactory.ChunkDataHandlerType.MULTIPLE_FILES_PROVIDER, chunkSize, encipher, true);

        Cipher decipher = getDecipher(Encryption.YES);
        return seekRead(csPath, chunkSize, chunkSize, 1024, decipher);
    }

    /**
     * Reads len bytes at 0 twice, then at the end and in the middle. For 1 MiB with len 1024, the
     * offsets are 0, 0, 1047552 and 524288.
     */
    private long[] seekRead(String path, long contentSize, int chunkSize, int len, Cipher cipher) throws IOException {
        long[] result = new long[4];
        result[0] = readFromOffset(path, 0, len, cipher);
        result[1] = readFromOffset(path, 0, len, cipher);
        result[2] = readFromOffset(path, contentSize - len, len, cipher);
        result[3] = readFromOffset(path, contentSize / 2, len, cipher);
        return result;
    }

    /**
     * Times a ranged read of len bytes from offset in the document at path, using the store in cs,
     * until the returned stream is fully drained.
     */
    private long readFromOffset(String path, long offset, long len, Cipher cipher) throws IOException {
        long startTime = System.currentTimeMillis();
        InputStream is = cs.read(path, offset, len, cipher);
        read(is);
        long stopTime = System.currentTimeMillis();
        return stopTime - startTime;
    }

    /**
     * Scales the vector in place; the cast truncates, so 37 ms times 0.5 becomes 18 ms.
     */
    private void multiplyTimesVector(long[] vector, double factor) {
        for (int i=0; i<vector.length; i++) {
            vector[i] = (long)(vector[i] * factor);
        }
    }

    /**
     * Writes the times as a comma-separated list, with a line break after the last entry; an empty
     * array prints nothing.
     */
    private void printTimesVector(long[] times, PrintWriter printWriter) {
        for (int i=0; i<times.length; i++) {
            printWriter.print(times[i] + " ms");
            if (i < times.length-1) {
                printWriter.print(", ");
            } else { 
                printWriter.println();
        	}
        }
    }

    /**
     * Must run after both chunk tuning tests, because it uses the kind and sizeInMiB that they
     * stored in preferredChunkConfig.
     */
    private void testFinal(TextKind textKind, ChunkConfig preferredChunkConfig, PrintWriter printWriter)  throws IOException {
        int sizeInGiB = 2;
    
        printWriter.println("Measuring seeking for automatically chosen chunk configuration...");
        printWriter.println("<br>");
        
        // With sizeInMiB 16, the chunk size passed here is 16 * 1024 * 1024 = 16777216 bytes.
        long[] seekByPreferredChunks = seekCompressedEncryptedFile(textKind, sizeInGiB, preferredChunkConfig.kind, preferredChunkConfig.sizeInMiB * 1024 * 1024);
        
        // The chunk count shown is GiB * 1024 / sizeInMiB, using integer division: 2 * 1024 / 16 =
        // 128.
        printWriter.print("Seeking a " + Math.round(new Integer(sizeInGiB).floatValue()) + " GiB compressed, encrypted " + textKind.toString() + " file of " + Math.round(new Integer(sizeInGiB).floatValue())*1024/preferredChunkConfig.sizeInMiB + " " + preferredChunkConfig.kind.toString() + " chunks (begin, begin, end, mid): ");
        printTimesVector(seekByPreferredChunks, printWriter);
        printWriter.println("<br>");
    }

    private long[] seekCompressedEncryptedFile(TextKind textKind, int sizeInGiB, ChunkKind preferredChunkKind, int preferredChunkSize) throws IOException {
    	// Widened to long first, because 2 * 1024 * 1024 * 1024 in int arithmetic would overflow
    	// to -2147483648.
    	long size = (long)sizeInGiB * 1024L * 1024L * 1024L;
		ChunkingFactory.ChunkDataHandlerType chunkHandler =
	        preferredChunkKind == ChunkKind.ZIP ?
	        ChunkingFactory.ChunkDataHandlerType.APACHE_ZIP_PROVIDER :
	        ChunkingFactory.ChunkDataHandlerType.MULTIPLE_FILES_PROVIDER;
    	InputStream testDataStream;
        if (textKind == TextKind.READABLE) {
        	testDataStream = new ContentStoreTestUtils.TextDataTestInputStream(size);
        } else {
        	testDataStream = new ContentStoreTestUtils.RandomDataTestInputStream(size);
        }
        Cipher encipher = getEncipher(Encryption.YES);
        String csPath = createContentStoreObject(testDataStream, chunkHandler, preferredChunkSize, encipher, true);

        Cipher decipher = getDecipher(Encryption.YES);
        // The same chunkSize is handed to seekRead, but the offsets there depend only on the
        // content size and on len.
        return seekRead(csPath, size, preferredChunkSize, 1024, decipher);
    }

	/**
	 * POST requests run no tests and get an empty response body.
	 */
	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // noop
    }

}
