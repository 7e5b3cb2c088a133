/*
 * JMX attributes for Mongo read and write rates, HTTP throughput in Mbit, and clock differences to
 * the ECM server and MongoDB.
 */
package com.sap.ecm.gateway.monitoring;

public interface StatisticsMBean {

    long getReadsPerMinuteOnMaster();
    long getReadsPerMinuteOnSlave();

    long getWritesPerMinuteOnMaster();

    long getMBitSentPerMinute();
    long getMBitReceivedPerMinute();
    long getMBitSentPerSecond();
    long getMBitReceivedPerSecond();

    long getEcmServerTimeDiffSeconds();
    long getMongoDbTimeDiffSeconds();

}
