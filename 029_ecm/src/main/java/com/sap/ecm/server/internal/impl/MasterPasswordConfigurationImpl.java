/*
 * Holds the master-password configuration as a JSON string in memory: writePasswords replaces it,
 * readPasswords returns it, and nothing is persisted. The nested Configuration and Password
 * classes serve to build the initial JSON with Gson when a dummy password and timestamp are
 * supplied. Both getInstance overloads share one lazily created object, and only the first of
 * those calls decides whether it starts empty or seeded; getNewInstance builds an independent
 * object each time.
 */
package com.sap.ecm.server.internal.impl;

import com.google.gson.Gson;
import com.sap.ecm.server.internal.MasterPasswordConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * This class implements the MasterPasswordConfiguration interface, keeping the configuration in memory.
 *
 * getInstance() returns a shared instance.
 */
public class MasterPasswordConfigurationImpl implements MasterPasswordConfiguration {

    private static MasterPasswordConfiguration instance;
    /**
     * Null until set by the seeding constructor or writePasswords, and readPasswords returns it as
     * is, so an unseeded instance reads null.
     */
    private String jsonConfig;

    // serialized to JSON with Gson
    public static class Configuration {

        public static class Password {
            private String value;
            private long sinceMillis;
            public Password(String password, long sinceMillis) {
                this.value = password;
                this.sinceMillis = sinceMillis;
            }
            /**
             * Gives Gson a no-argument constructor to instantiate when turning JSON back into
             * Password objects.
             */
            private Password() {}
        }

        private List<Password> passwords;
        private Boolean transcryptionActive;
        private String password;

        public Configuration(List<Password> passwords, Boolean transcryptionActive, String password) {
            this.passwords = passwords;
            this.transcryptionActive = transcryptionActive;
            this.password = password;
        }
    }

    public synchronized static MasterPasswordConfiguration getInstance() {
        if (instance == null) {
            instance = new MasterPasswordConfigurationImpl();
        }
        return instance;
    }

    /**
     * When an instance already exists the arguments are ignored; for example getInstance()
     * followed by getInstance("pw", 5) returns the unseeded instance.
     */
    public synchronized static MasterPasswordConfiguration getInstance(String dummyPassword, long dummyTime) {
        if (instance == null) {
            instance = new MasterPasswordConfigurationImpl(dummyPassword, dummyTime);
        }
        return instance;
    }

    public synchronized static MasterPasswordConfiguration getNewInstance() {
        return new MasterPasswordConfigurationImpl();
    }

    public synchronized static MasterPasswordConfiguration getNewInstance(String dummyPassword, long dummyTime) {
        return new MasterPasswordConfigurationImpl(dummyPassword, dummyTime);
    }

    private MasterPasswordConfigurationImpl() {
        
    }

    private MasterPasswordConfigurationImpl(String dummyPassword, long dummyTime) {
        Configuration configuration;
        // Seeds exactly one password entry with transcription off and no current password; Gson
        // leaves null fields out by default, so password does not appear in the JSON.
        configuration = new Configuration(Collections.singletonList(new Configuration.Password(dummyPassword, dummyTime)), false, null);

        this.jsonConfig = new Gson().toJson(configuration);
    }

    @Override
    public void writePasswords(String jsonConfig) throws IOException {
        this.jsonConfig = jsonConfig;
    }

    @Override
    public String readPasswords() throws IOException {
        return jsonConfig;
    }

    @Override
    public String getPathForApplication() throws IOException {
        // A fixed text comes back instead of a path.
        return "not implemented";
    }


}
