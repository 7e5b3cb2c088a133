/*
 * Wraps a content stream so that each read registers the stream's id under its account in a shared
 * static map and passes the bytes read to EcmResourceControlReadContent for delaying. The id is
 * removed at end of stream or on close. getAccountIdsMap hands the whole map to
 * ReadStatisticsControler and starts an empty one, so the map holds the streams read since the
 * last refresh. create picks the test wrapper, this wrapper or the raw stream, depending on
 * configuration.
 */
package com.sap.ecm.gateway.commons.resourcecontrol;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class ResourceControlInputStream extends InputStream
{
    private static Logger logger = Logger.getLogger(EcmResourceControlReadContent.class);

    private static Object sync = new Object();
    /**
     * Account mapped to the ids of its streams that have read since the last swap; guarded by
     * sync.
     */
    private static HashMap<String, HashSet<String>> accountIdsMap = new HashMap<String, HashSet<String>>();

    private InputStream content = null;
    private String account = null;
    /**
     * Each wrapper gets its own id from a new ObjectId.
     */
    private String id = ObjectId.get().toString();

    /**
     * The test flag is checked first. Otherwise the stream is wrapped only for a non-null account
     * when the stop check passes, and in every other case the original stream is returned as is.
     */
    public static InputStream create(InputStream content, String account) {
    	if (EcmConfig.containsGeneralString("rcrc_readContentTest:enabled")) {
    		return new TestResourceControlInputStream(content, account);
    	}
        if (account != null && EcmConfig.containsNotGeneralString("rcrc_readContentStop:enabled")) {
        	return new ResourceControlInputStream(content, account);
        }
        return content;
    }
    
    private ResourceControlInputStream(InputStream content, String account) {
        this.content = content;
        this.account = account;
    }

    /**
     * hashCode, equals and toString delegate to the wrapped stream.
     */
    public int hashCode()
    {
        return content.hashCode();
    }
    @Override
    public int read() throws IOException
    {
        // Registering on every read puts the id back after getAccountIdsMap has swapped the map
        // out.
        enterRead(account, id);
        int read = content.read();
        // read is one byte value or -1 at end of stream.
        EcmResourceControlReadContent.delayRead(account, read);
        if (read < 0) {
            relelaseRead(account, id);
        }
        return read;
    }

    /**
     * If the map was swapped since the id was added, the id is not found and nothing changes. A
     * warning is logged if waiting for the lock and the removal took over 10 ms.
     */
    public static void relelaseRead(String account, String id) {
        long start = System.currentTimeMillis();
        synchronized (sync) {
            HashSet<String> hashSet = accountIdsMap.get(account);
            if (hashSet != null) {
                hashSet.remove(id);
            }
        }
        long duration = System.currentTimeMillis() - start;
        if (duration > 10) {
            String message = new StringBuilder("ResourceControlInputStream duration relelaseRead=").append(duration).toString();
            Tracer.logWarning(logger, message, null);
        }
    }

    /**
     * Creates the account's set on first use; being a set, it holds a stream once however often it
     * reads.
     */
    public static void enterRead(String account, String id) {
        long start = System.currentTimeMillis();
        synchronized (sync) {
            HashSet<String> hashSet = accountIdsMap.get(account);
            if (hashSet == null) {
                hashSet = new HashSet<String>();
                accountIdsMap.put(account, hashSet);
            }
            hashSet.add(id);
        }
        long duration = System.currentTimeMillis() - start;
        if (duration > 10) {
            String message = new StringBuilder("ResourceControlInputStream duration enterRead=").append(duration).toString();
            Tracer.logWarning(logger, message, null);
        }
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        // Explicit check so a null array fails before b.length is used.
        if (b == null) {
            throw new NullPointerException();
        }
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        enterRead(account, id);
        // readFully fills the whole range unless the stream ends, so the delay gets the total for
        // the call.
        int read = readFully(content, b, off, len);
        EcmResourceControlReadContent.delayReads(account, read, false, null);
        if (read < 0) {
            relelaseRead(account, id);
        }
        return read;
    }

    /**
     * Loops until len bytes are read or the stream ends, and returns -1 only if it ends before any
     * byte. With len 10, underlying reads of 4 then 6 give 10; 4 then -1 give 4, and the next call
     * gives -1.
     */
    public static int readFully(InputStream content, byte[] b, int off, int len) throws IOException
    {
        int read = -1;
        if (b == null) {
            throw new NullPointerException();
        }
        else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0) {
            read = 0;
        }
        else {
            int n = 0;
            for (;;) {
                int count = content.read(b, off + n, len - n);
                if (count < 0)
                    break;
                n += count;
                if (n == len)
                    break;
            }
            if (n == 0) {
                read = -1;
            }
            else {
                read = n;
            }
        }
        return read;
    }

    public boolean equals(Object obj)
    {
        return content.equals(obj);
    }

    /**
     * skip, available, mark, reset and markSupported go straight to the wrapped stream, without
     * registering or delaying.
     */
    public long skip(long n) throws IOException
    {
        return content.skip(n);
    }

    public String toString()
    {
        return content.toString();
    }

    public int available() throws IOException
    {
        return content.available();
    }

    public void close() throws IOException
    {
        // Releasing first removes the id even when the wrapped close throws.
        relelaseRead(account, id);
        content.close();
    }

    public void mark(int readlimit)
    {
        content.mark(readlimit);
    }

    public void reset() throws IOException
    {
        content.reset();
    }

    public boolean markSupported()
    {
        return content.markSupported();
    }

    public String getId()
    {
        return id;
    }

    /**
     * Under the lock, returns the current map to the caller and puts an empty one in its place;
     * reads after that register in the new map.
     */
    public static HashMap<String, HashSet<String>> getAccountIdsMap()
    {
        long start = System.currentTimeMillis();
        HashMap<String, HashSet<String>> result = null;
        synchronized (sync) {
            result = accountIdsMap;
            accountIdsMap = new HashMap<String, HashSet<String>>();
        }
        long duration = System.currentTimeMillis() - start;
        if (duration > 10) {
            String message = new StringBuilder("ResourceControlInputStream duration getAccountIdsMap=").append(duration).toString();
            Tracer.logWarning(logger, message, null);
        }
        return result;
    }

}
