/*
 * Holds the MongoClient passed at construction and returns it unchanged; the reference is never
 * reassigned.
 */
package com.sap.ecm.gateway.clustergrouprepo.mongo;

import com.mongodb.MongoClient;

public class MongoClientWrapper {

    private MongoClient mongoClient;

    public MongoClientWrapper(MongoClient mongoClient) {
        this.mongoClient = mongoClient;

    }

    public MongoClient getMongoClient() {
        return mongoClient;
    }

}
