package com.sap.ecm.gateway.filecontent.store;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.EcmUtils;
import com.sap.ecm.gateway.commons.util.Tracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

import org.apache.log4j.Logger;

public class FileUtils {
    private static final Logger LOG = Logger.getLogger(FileUtils.class);
    
    /**
     * Creates the directory and any missing parents, making each writable for all users when
     * configured. The recursion walks canonical parents, so ".." and links are resolved before
     * anything is created.
     */
    public static final void mkdirsAndSetWritableForAll(File f) throws IOException {
        if (f.exists() || f.mkdir()) {
            setWritableForAll(f);
        } else if (f.exists()) {
            setWritableForAll(f);
        } else {
            File canonFile;
            try {
                canonFile = f.getCanonicalFile();
            } catch (IOException e) {
                throw new IOException("getCanonicalFile() failed for " + f.getAbsolutePath() + ", (" + e.getMessage() + ")", e);
            }
            File parent = canonFile.getParentFile();
            if (parent != null) {
                mkdirsAndSetWritableForAll(parent);
                // mkdir also fails when another thread or process created the directory meanwhile;
                // the exists check accepts that case.
                if (!canonFile.mkdir()){
                    if (!canonFile.exists()) {
                        // A disk-full failure gets its own message containing "no space", so
                        // probablyNoSpaceLeftOnPartition recognises it further up.
                        if (!isProbablyNoSpaceLeftOnDevice(canonFile)) {
                            throw new IOException("Directory " + canonFile.getAbsolutePath() + " could not be created. ");
                        }
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("mkdir() failed probabyly because of no space left on device, ignore exception");
                        }
                        throw new IOException("mkdir detected: no space left on device. Directory " + canonFile.getAbsolutePath() + " could not be created. ");
                    }
                }
                setWritableForAll(canonFile);
            }
        }
    }
    
    /**
     * Probes by writing a small file with a random name into the parent. Returns true only if that
     * write fails with a message containing "no space". The probe file is deleted in every case.
     */
    private static boolean isProbablyNoSpaceLeftOnDevice(File canonFile) {
        File parentFile = canonFile.getParentFile();
        if (parentFile == null) {
            return false;
        }
        
        // Dummy text
        String testContents = "This is a file created to check if disk space is available. It can be deleted.";
        String tmpFileName = parentFile + File.separator + UUID.randomUUID().toString();
        File tmpFile = new File(tmpFileName);
        FileOutputStream outStream = null;
        try {
            // Attempt to write the temp file and check for a no disk space exception
            outStream = new FileOutputStream(tmpFileName);
            outStream.write(testContents.getBytes("UTF-8"));
        } catch (IOException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Creating probe file to dest disk space raised exception: ", e);
            }
            boolean isNoSpaceLeft = probablyNoSpaceLeftOnPartition(e);
            return isNoSpaceLeft;
        } finally {
            if (null != outStream) {
                EcmUtils.closeNoException(outStream);
            }
            // Deleting the tmp file
            tmpFile.delete();
        }
    
        return false;
    }

    public static final void setWritableForAll(File f) throws IOException {
        // Does nothing unless the config flag is set. The false argument grants write access to
        // all users, not just the owner.
        if (EcmConfig.isContentStoreMakeWritable()) {
            boolean ok = f.setWritable(true, false);
            if (!ok)
                throw new IOException("setWritable() failed for file " + f.getAbsolutePath());
        }
    }

    /**
     * Deletes directory recursively, including all files.
     * @param path is the directory to delete
     * @return true if all files could be deleted
     */
    public static boolean deleteRecursive(File path) {

        if (!path.exists())
            return true;
        boolean success = true;

        if (path.isDirectory()) {
            for (File f : path.listFiles()) { 
                // Once a child fails, the remaining children are not attempted and the directory
                // itself is kept.
                success = success && deleteRecursive(f);
            }
        }
        boolean successRoot = false;
        if (success) {
            successRoot = path.delete();
            if (successRoot == false && path.isDirectory()) {
                // Delete could fail if NFS silly-rename is found
                // Test if the directory is empty and renamed files found
                boolean nfsSillyRename = checkNfsSillyRename(path);
                if (nfsSillyRename) {
                    Tracer.logWarning(LOG, "NFS silly rename detected, dir '" + path + "' treated as deleted but contains files renamed by NFS", null, null, null);
                    return true;
                }
                
                // From here a warning is printed which should not be a common case.
                Tracer.logWarning(LOG, "deleteRecursive failed to delete file: " + path.getAbsolutePath(), null, null, null);
            }
        }
        if (success && successRoot) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true for an empty directory as well, since no entry breaks the rule.
     */
    public static boolean checkNfsSillyRename(File path) {
        // Files renamed by NFS start with .nfs
        for (File f : path.listFiles()) { 
            if (!f.getName().startsWith(".nfs")) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Check and returns if given exception is caused by lack of disk space.
     * This method checks exception and its cause and returns <code>true</code> only if at least
     * one is caused by lack of disk space.
     * @param e Exception to check
     * @return If this is probable the case that the given exception raised because there is not enough disk space
     */
    public static boolean probablyNoSpaceLeftOnPartitionWithCause(Exception e) {
        if (probablyNoSpaceLeftOnPartition(e)) {
            return true;
        } else {
            Throwable cause = e.getCause();
            // Only one level of cause is examined; deeper causes are ignored. The cause != e check
            // stops an exception being tested against itself.
            if (cause != null && cause != e && cause instanceof Exception) {
                if (probablyNoSpaceLeftOnPartition((Exception) cause)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the given exception could be caused by lack of disk space
     * 
     * @param e Exception to check
     * @return if the exception could be caused by lack of disk space
     */
    public static boolean probablyNoSpaceLeftOnPartition(Exception e) {
        // Workaround to detect that the disk is full. Can fail with other languages
        if (e.getMessage() != null && e instanceof IOException && e.getMessage().toLowerCase(Locale.ENGLISH).contains("no space")) {
            // Only an IOException qualifies. The match is case-insensitive, so "No space left on
            // device" counts.
            return true;
        }
        return false;
    }

    public static void closeQuietly(OutputStream os, String path) {
        try {
            if (os != null)
                os.close();
        } catch (IOException ioe) {
            // Disk-full failures on close are logged at info rather than error.
            boolean isProbablyNoSpaceLeftOnPartition = probablyNoSpaceLeftOnPartition(ioe);
            if (isProbablyNoSpaceLeftOnPartition) {
                LOG.info("Closing stream failed in path " + path, ioe);
            } else {
                LOG.error("Closing stream failed in path " + path, ioe);
            }
        } finally {
            os = null;
        }
    }
}
