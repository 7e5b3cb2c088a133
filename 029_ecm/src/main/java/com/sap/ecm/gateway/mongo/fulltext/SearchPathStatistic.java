/*
 * Holds the three counts from getSearchPathStatistics: objects with searchPathProp false, true, or
 * neither. The batch report prints them on one line through toString.
 */
package com.sap.ecm.gateway.mongo.fulltext;

public class SearchPathStatistic {

    private Long numOfFinished = null;
    private Long numOfToPropagate = null;
    private Long numOfUntouched = null;

    public SearchPathStatistic(long numOfFinished, long numOfToPropagate, long numOfUntouched) {
        this.numOfFinished = numOfFinished;
        this.numOfToPropagate = numOfToPropagate;
        this.numOfUntouched = numOfUntouched;
    }

    public Long getNumOfFinished() {
        return numOfFinished;
    }

    public Long getNumOfToPropagate() {
        return numOfToPropagate;
    }

    public Long getNumOfUntouched() {
        return numOfUntouched;
    }

    @Override
    public String toString() {
        // "Number of unset" labels the untouched count, the objects with no flag or a null one.
        String result = "SearchPathStatistic: Number of finished: " + numOfFinished + " Number of propagate: " + numOfToPropagate + " Number of unset: " + numOfUntouched;
        return result;
    }

}
