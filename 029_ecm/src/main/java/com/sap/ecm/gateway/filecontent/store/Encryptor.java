/*
 * Supplies AES key material and Cipher objects for stored content: random data keys,
 * password-derived keys, iterated verification hashes, CTR ciphers for content and ECB ciphers for
 * wrapping keys. Content ciphers take their IV from an MD5 digest of the content id, so the same
 * id and key rebuild the matching decipher with no IV stored. The iteration count fixed at
 * construction is shared by getPbeKey and getVerificationHash. A derived key or hash can only be
 * reproduced by an instance with the same count.
 */
package com.sap.ecm.gateway.filecontent.store;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Encryptor
{
    private static Logger LOG = LoggerFactory.getLogger(Encryptor.class);

    private static final String ALGORITHM = "AES";
    private static final String PADDING = "NoPadding";
    private static final String CHAINED_MODE = "CTR";
    /**
     * CTR works as a stream, so NoPadding accepts content of any length.
     */
    private static final String CHAINED_TRANSFORMATION = ALGORITHM + "/" + CHAINED_MODE + "/" + PADDING;
    private static final String SINGLE_MODE = "ECB";
    /**
     * With ECB and NoPadding, input must be a multiple of the 16-byte AES block, e.g. a 32-byte
     * key encrypts as exactly two blocks.
     */
    private static final String SINGLE_TRANSFORMATION = ALGORITHM + "/" + SINGLE_MODE + "/" + PADDING;

    /**
     * Number of extra SHA-256 rounds; 50000 unless set by the int constructor.
     */
    private final int PBE_ITERATION_NO;

    /**
     * Every Java platform must support ISO-8859-1, so the UnsupportedEncodingException branches
     * are not reached in practice; it maps each char up to U+00FF to one byte.
     */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    public Encryptor()
    {
        PBE_ITERATION_NO = 50000;
    }

    public Encryptor(int iterations)
    {
        PBE_ITERATION_NO = iterations;
    }

    public byte[] getNewKey(int keySize) throws GeneralSecurityException
    {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
        // keySize is in bits, e.g. 256 yields a 32-byte array; AES accepts only 128, 192 or 256.
        keyGenerator.init(keySize);
        Key key = keyGenerator.generateKey();
        byte[] result = key.getEncoded();
        return result;
    }

    public byte[] getPbeKey(String password, byte[] salt) throws GeneralSecurityException
    {
        try
        {
            byte[] encodedMasterPassword = password.getBytes(DEFAULT_CHARSET);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

            byte[] digest = sha256.digest(encodedMasterPassword);

            // Buffer layout for every round: the previous 32-byte digest, then the salt, then one
            // counter byte.
            byte[] intermediateResult = new byte[digest.length + salt.length + 1];

            for (int counter = 0; counter < PBE_ITERATION_NO; counter++)
            {
                System.arraycopy(digest, 0, intermediateResult, 0, digest.length);
                System.arraycopy(salt, 0, intermediateResult, digest.length, salt.length);
                // The counter byte wraps every 256 rounds, e.g. round 300 writes 44, so rounds
                // differ even with equal digests.
                intermediateResult[intermediateResult.length - 1] = (byte) (counter % 256);
                sha256.reset();
                digest = sha256.digest(intermediateResult);
            }

            // The key is cut from the start of the buffer, which after the loop holds the input of
            // the last round. Its length always equals the salt length, e.g. a 16-byte salt gives
            // a 16-byte AES-128 key.
            byte[] result = Arrays.copyOf(intermediateResult, (salt.length));

            return result;
        }
        catch (UnsupportedEncodingException exc)
        {
            LOG.error("Could not calculate PBE key due to unsupported default charset");
            throw new GeneralSecurityException("Could not calculate PBE key due to unsupported default charset", exc);
        }
    }

    public byte[] getVerificationHash(byte[] key) throws GeneralSecurityException
    {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

        byte[] result = sha256.digest(key);
        // SHA-256 runs once before the loop and once per round, so the default count applies it
        // 50001 times; the result is always 32 bytes.
        for (int counter = 0; counter < PBE_ITERATION_NO; counter++)
        {
            sha256.reset();
            result = sha256.digest(result);
        }

        return result;
    }

    public Cipher getContentEncipher(String contentId, byte[] encodedKey) throws GeneralSecurityException
    {
        return getContentCipher(contentId, encodedKey, Cipher.ENCRYPT_MODE);
    }

    private Cipher getContentCipher(String contentId, byte[] encodedKey, int opMode) throws GeneralSecurityException
    {
        Cipher result = Cipher.getInstance(CHAINED_TRANSFORMATION);
        // Each call builds a new Cipher, initialised from the given key and the IV derived from
        // contentId.
        result.init(opMode, new SecretKeySpec(encodedKey, ALGORITHM), getIv(contentId));
        return result;
    }

    private static IvParameterSpec getIv(String contentId) throws GeneralSecurityException
    {
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] contentIdBytes = contentId.getBytes(DEFAULT_CHARSET);
            // MD5 yields 16 bytes, exactly the AES block size that CTR needs for its IV.
            byte[] digest = md5.digest(contentIdBytes);
            IvParameterSpec result = new IvParameterSpec(digest);
            return result;
        }
        catch (UnsupportedEncodingException exc)
        {
            LOG.error("Could not calculate content id digest due to unsupported default charset");
            throw new GeneralSecurityException("Could not calculate content id digest due to unsupported default charset", exc);
        }
    }

    public Cipher getKeyEncipher(byte[] encodedKey) throws GeneralSecurityException
    {
        return getKeyCipher(encodedKey, Cipher.ENCRYPT_MODE);
    }

    private Cipher getKeyCipher(byte[] encodedKey, int opMode) throws GeneralSecurityException
    {
        Cipher result = Cipher.getInstance(SINGLE_TRANSFORMATION);
        // ECB takes no IV, so the wrapped result depends only on the key-encryption key and the
        // input.
        result.init(opMode, new SecretKeySpec(encodedKey, ALGORITHM));
        return result;
    }

    /**
     * Same IV derivation as getContentEncipher, so decryption needs only the content id and the
     * key.
     */
    public Cipher getContentDecipher(String contentId, byte[] encodedKey) throws GeneralSecurityException
    {
        return getContentCipher(contentId, encodedKey, Cipher.DECRYPT_MODE);
    }

    public Cipher getKeyDecipher(byte[] encodedKey) throws GeneralSecurityException
    {
        return getKeyCipher(encodedKey, Cipher.DECRYPT_MODE);
    }

}
