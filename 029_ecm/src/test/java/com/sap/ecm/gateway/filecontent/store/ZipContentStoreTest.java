/*
 * Tests the chunked content store and the key handling around it. Content is written through
 * ContentStore with each chunk handler type, then read back whole, from an offset, and past its
 * end, with and without ciphers. Further tests check the memory chunk handler, key decryption and
 * cleanup while the master password is changing, and finding a space created on one of two
 * activated partitions.
 */
package com.sap.ecm.gateway.filecontent.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.Test;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkedInputStream;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkedOutputStream;
import com.sap.ecm.gateway.filecontent.chunkedstream.ChunkingFactory.ChunkDataHandlerType;
import com.sap.ecm.gateway.filecontent.chunkedstream.MemoryChunkHandler;
import com.sap.ecm.gateway.filecontent.store.PartitionManager.Mode;
import com.sap.ecm.server.internal.impl.MasterPasswordConfigurationImpl;

/**
 * Content written through the store in ZIP chunks (both ZIP implementations) reads back whole and from an offset;
 * space keys and master passwords stay usable while the master password changes.
 */
public class ZipContentStoreTest {

    @Test
    public void writeAndReadZipChunks() throws Exception {
        // EcmConfig is set through a static call, so each test installs the configuration it needs
        // before building a store.
        EcmConfig.setConnectionConfig(new Hashtable<String, String>());
        // The same assertions run for both ZIP handler types, and type.name() as the message shows
        // which one failed.
        for (ChunkDataHandlerType type : new ChunkDataHandlerType[] { ChunkDataHandlerType.ZIP_PROVIDER, ChunkDataHandlerType.APACHE_ZIP_PROVIDER }) {
            byte[] content = new byte[10000];
            // A fixed seed makes the 10000 bytes the same on every run.
            new Random(7).nextBytes(content);
            Encryptor encryptor = new Encryptor();
            byte[] key = encryptor.getNewKey(128);
            String path = Files.createTempDirectory("zipstore").toString() + File.separator + "doc";
            ContentStore store = new ContentStore(new PropertyFileManager(), type, 1024, true);

            store.write(path, null, new ByteArrayInputStream(content), true, encryptor.getContentEncipher("c1", key));

            // A decipher made for the same id "c1" and key must restore the enciphered content.
            assertArrayEquals(type.name(), content, readAll(store.read(path, encryptor.getContentDecipher("c1", key))));
            // A new Cipher is made for the ranged read instead of reusing the one from the full
            // read.
            Cipher decipher = encryptor.getContentDecipher("c1", key);
            // Offset 3000 with length 2500 must give bytes 3000 to 5499, which is
            // copyOfRange(3000, 5500) since its end is exclusive.
            assertArrayEquals(type.name(), Arrays.copyOfRange(content, 3000, 5500), readAll(store.read(path, 3000, 2500, decipher)));
        }
    }

    @Test
    public void skipToEndOfWholeChunks() throws Exception {
        EcmConfig.setConnectionConfig(new Hashtable<String, String>());
        // This test pairs ZIP_PROVIDER with MULTIPLE_FILES_PROVIDER and uses no cipher.
        for (ChunkDataHandlerType type : new ChunkDataHandlerType[] { ChunkDataHandlerType.ZIP_PROVIDER, ChunkDataHandlerType.MULTIPLE_FILES_PROVIDER }) {
            String path = Files.createTempDirectory("zipstore").toString() + File.separator + "doc";
            ContentStore store = new ContentStore(new PropertyFileManager(), type, 1024, false);
            // 4096 is four times the 1024 passed to the store.
            store.write(path, null, new ByteArrayInputStream(new byte[4096]), false, null);

            InputStream is = store.read(path, null);
            // The count this returns is not checked. The 3996 below is 4096 minus these 100 bytes,
            // so the skip lands exactly on the end only if this read filled the buffer.
            is.read(new byte[100]);
            assertEquals(type.name(), 3996, is.skip(3996));
            assertEquals(type.name(), -1, is.read());
            is.close();
            // Reading from an offset equal to the content length must give end of stream at once.
            assertEquals(type.name(), -1, store.read(path, 4096, 10, null).read());
        }
    }

    @Test
    public void memoryChunkHandlerStoresWhatTheChunkedStreamWrites() throws Exception {
        byte[] content = new byte[3000];
        new Random(5).nextBytes(content);
        // nanoTime makes the handler name differ from run to run.
        MemoryChunkHandler handler = new MemoryChunkHandler("memory-" + System.nanoTime());
        ChunkedOutputStream out = new ChunkedOutputStream(handler, 1024, null, false);
        out.write(content);
        out.close();
        assertArrayEquals(content, readAll(new ChunkedInputStream("memory", handler, 0, 0, 1024, content.length, null, false)));
    }

    @Test
    public void keyOfOldPasswordIsDecryptedDuringPasswordChange() throws Exception {
        Encryptor encryptor = new Encryptor(1);
        PasswordManager passwords = new PasswordManager(MasterPasswordConfigurationImpl.getNewInstance("old-password", 0));
        KeyManager keys = new KeyManager(passwords, encryptor);
        byte[] key = encryptor.getNewKey(128);
        // The key is encrypted while only the old password is active.
        String encryptedKey = keys.encryptKeyAndSalt(key);
        passwords.startChange("new-password");
        // Its return value is ignored. The assertion below checks that decryptKey, given the key's
        // verification hash, still returns the original key while the change is pending.
        keys.decryptKeyWithCurrentPassword(encryptedKey);
        assertArrayEquals(key, keys.decryptKey(encryptedKey, encryptor.getVerificationHash(key)));
    }

    @Test
    public void cleanupDuringPasswordChangeKeepsTheOldPassword() throws Exception {
        PasswordManager passwords = new PasswordManager(MasterPasswordConfigurationImpl.getNewInstance("old-password", 0));
        passwords.startChange("new-password");
        // Even with a cutoff just past now, both passwords stay active, with the new one listed
        // first.
        passwords.removeExpired(System.currentTimeMillis() + 1);
        assertEquals(Arrays.asList("new-password", "old-password"), passwords.getActive());
    }

    @Test
    public void spaceOnAnEarlierPartitionIsFoundWhenALaterOneLacksIt() throws Exception {
        Hashtable<String, String> config = new Hashtable<String, String>();
        config.put(EcmConfig.ECM_RUNS_LOCAL, "true");
        EcmConfig.setConnectionConfig(config);
        File root = Files.createTempDirectory("partitions").toFile();
        // The directories are named part0001 and part0002, but the partitions are activated below
        // by the ids "0001" and "0002".
        new File(root, "part0001").mkdir();
        new File(root, "part0002").mkdir();
        PartitionManager partitions = new PartitionManager(root.getPath(), "c1");
        partitions.activatePartition("0001", true, Mode.READWRITE);
        partitions.activatePartition("0002", true, Mode.READWRITE);
        Mediator store = (Mediator) Store.getInstance(partitions, new Distributor(), MasterPasswordConfigurationImpl.getNewInstance("pw", 0));

        // The space goes on whichever partition the iterator yields first, and the lookup below
        // must find it from the key that creation returned.
        String key = store.createSpaceOnPartition(partitions.getPartitions().iterator().next(), "space1", 128);

        assertTrue(store.doesSpaceExistForMultiDc("space1", key));
    }

    /**
     * Reads until read returns a negative count, then closes the stream. The 700-byte buffer does
     * not divide 1024, so single reads cross the store's 1024 boundaries.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[700];
        int n;
        while ((n = is.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        is.close();
        return bos.toByteArray();
    }
}
