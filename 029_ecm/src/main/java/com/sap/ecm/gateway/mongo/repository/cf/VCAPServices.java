/*
 * Plain public-field holders that Gson fills from a services JSON document: a mongodb array whose
 * entries carry label, plan and nested connection credentials, and an fs-storage array whose
 * entries carry volume mounts.
 */
package com.sap.ecm.gateway.mongo.repository.cf;

import com.google.gson.annotations.SerializedName;

public class VCAPServices
{
    public MongoDB[] mongodb;
    
    /**
     * The JSON key fs-storage contains a hyphen and cannot be a Java field name, so it is mapped
     * to this field explicitly.
     */
    @SerializedName("fs-storage")
    public FSStorage[] fsStorage;

    public static class MongoDB
    {
        public String label;

        public String plan;

        public Credentials credentials;

        public static class Credentials
        {
            public String uri;

            public String dbname;

            public String hostname;

            /**
             * Kept as a String, matching whatever text the JSON provides, and not parsed into a
             * number.
             */
            public String port;

            public String username;

            public String password;
        }
    }
    
    public static class FSStorage
    {
        /**
         * The underscored field names here and in VolumeMounts match the JSON keys directly,
         * because Gson uses field names unless an annotation says otherwise.
         */
        public VolumeMounts[] volume_mounts;

        public static class VolumeMounts
        {
            public String container_dir;

            public String device_type;

            public String mode;
        }
    }
}
