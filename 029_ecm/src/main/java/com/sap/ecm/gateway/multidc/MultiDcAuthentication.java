/*
 * Holds one multi-DC credential set: a user, two tokens and an expiry time in milliseconds. At
 * construction it builds an HTTP Basic authorization header for each token. Equality and hashing
 * use only the four stored fields, because the headers are derived from them.
 */
package com.sap.ecm.gateway.multidc;

import java.util.Objects;

import org.apache.chemistry.opencmis.commons.impl.Base64;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;

public class MultiDcAuthentication {

    private static final String BASIC_AUTH_PREFIX = "Basic ";

    private String user;
    private String token1;
    private String token2;
    private long expirationTime;

    // the following headers are transient objects, not persisted
    private String basicAuthHeader1;
    private String basicAuthHeader2;

    public MultiDcAuthentication(String user, String token1, String token2, long expirationTime) {
        this.user = user;
        this.token1 = token1;
        this.token2 = token2;
        this.expirationTime = expirationTime;

        // The headers are encoded once here, so the getters return ready strings. A header checked
        // against getBasicAuthHeader1 or getBasicAuthHeader2 must be built from the same user and
        // token.
        this.basicAuthHeader1 = computeBasicAuthHeader(user, token1);
        this.basicAuthHeader2 = computeBasicAuthHeader(user, token2);
    }

    public String getUser() {
        return this.user;
    }

    public String getToken1() {
        return this.token1;
    }

    public String getToken2() {
        return this.token2;
    }

    public long getExpirationTime() {
        return this.expirationTime;
    }

    public String getBasicAuthHeader1() {
        return this.basicAuthHeader1;
    }

    public String getBasicAuthHeader2() {
        return this.basicAuthHeader2;
    }

    @Override
    public String toString() {
        // Includes both tokens; toPublicString is the variant without them.
        return new StringBuilder("MultiDcAuthentication [user=")
            .append(this.user).append(", token1=").append(this.token1).append(", token2=").append(this.token2)
            .append(", expirationTime=").append(this.expirationTime).append("]")
            .toString();
    }

    public String toPublicString() {
        return new StringBuilder("MultiDcAuthentication [user=")
            .append(this.user).append(", expirationTime=").append(this.expirationTime).append("]")
            .toString();
    }

    private static String computeBasicAuthHeader(String user, String password) {
        // A null user or password ends up in the text as "null", because String.valueOf and
        // StringBuilder.append render null that way.
        String userAndPasswordString = new StringBuilder(String.valueOf(user)).append(":").append(password).toString();
        byte[] userAndPasswordBytes = IOUtils.toUTF8Bytes(userAndPasswordString);
        // The UTF-8 bytes of "user:password" are Base64-encoded and prefixed with "Basic ", the
        // standard HTTP Basic scheme.
        return new StringBuilder(BASIC_AUTH_PREFIX).append(Base64.encodeBytes(userAndPasswordBytes)).toString();
    }

    @Override
    public int hashCode() {
        // Headers are left out; since they derive from user and tokens, equal objects still have
        // equal headers.
        return Objects.hash(user, token1, token2, expirationTime);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MultiDcAuthentication)) {
            return false;
        }
        MultiDcAuthentication other = (MultiDcAuthentication)obj;
        if (Objects.equals(this.user, other.user) &&
                Objects.equals(this.token1, other.token1) &&
                Objects.equals(this.token2, other.token2) &&
                Objects.equals(this.expirationTime, other.expirationTime)) {
            return true;
        }
        else {
            return false;
        }
    }
}
