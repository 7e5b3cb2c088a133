/*
 * Holds the timing and result of one HTTP request to a server and, on construction, judges whether
 * the server's reported time is close to local time. The full constructor derives the request
 * duration, an upper bound on the clock difference, whether the request is usable, and the time
 * shift verdict; the getters only return these. The url-only constructor leaves the verdict
 * UNKNOWN, with duration and maxDiff at -1.
 */
package com.sap.ecm.gateway.mongo.accessors;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Information from an HTTP request to check a server with respect to its time stamps.
 */
public class HttpServerTimeCheck {

    /**
     * Maximum duration of a request for its result to be usable.
     */
    public static final int MAX_DURATION_OF_REQUEST = 10000; // 10s
    /**
     * Fixed one second of slack added to maxDiff.
     */
    private static final long ROUND_ERROR = 1000; // 1s
    /**
     * Largest maxDiff, in milliseconds, that is still judged OK.
     */
    private static final int MAX_ALLOWED_DIFF = 45000;

    private String url = null;
    private long startTime = 0;
    private long endTime = 0;
    private int responseCode = 0;
    private long responseTime = 0;
    /**
     * -1 marks values that were not computed, as with the url-only constructor.
     */
    private long duration = -1;
    private long maxDiff = -1;

    private Map<String, List<String>> headerFields = null;

    // calculated by local variables
    private boolean requestOk = false;

    public enum TimeShift {
        TOO_LARGE, OK, UNKNOWN;
    }

    private TimeShift timeShift = TimeShift.UNKNOWN;

    public HttpServerTimeCheck(String url) {
        this.url = url;
    }

    /**
     * @param url
     * @param startTime
     * @param endTime
     * @param responseCode
     * @param responseTime
     * @param headerFields
     */
    public HttpServerTimeCheck(String url, long startTime, long endTime, int responseCode, long responseTime,
            Map<String, List<String>> headerFields) {
        this.url = url;
        this.startTime = startTime;
        this.endTime = endTime;
        this.responseCode = responseCode;
        this.responseTime = responseTime;
        this.headerFields = headerFields;

        duration = endTime - startTime;
        // The bound adds the gap between local end time and server time, the whole request
        // duration, and one second. Example: a duration of 2,000 ms and a server time 30,000 ms
        // behind endTime give 33,000, which is within 45,000, so the verdict is OK.
        maxDiff = Math.abs(endTime - responseTime) + duration + ROUND_ERROR;

        // Only 2xx responses with a positive server time and a duration of at most 10 s get a
        // verdict; any other request keeps UNKNOWN.
        requestOk = (responseCode >= 200) && (responseCode < 300) && (responseTime > 0) && (duration <= MAX_DURATION_OF_REQUEST);
        if (requestOk) {
            if (maxDiff > MAX_ALLOWED_DIFF) {
                timeShift = TimeShift.TOO_LARGE;
            }
            else {
                timeShift = TimeShift.OK;
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    public long getDuration() {
        return duration;
    }

    public long getMaxDiff() {
        return maxDiff;
    }

    public boolean isRequestOk() {
        return requestOk;
    }

    public TimeShift getTimeShift() {
        return timeShift;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("HttpServerTimeCheck for " + url + "\n");
        buffer.append("requestOk: " + requestOk + " - timeShift: " + timeShift + " - maxDiff: " + maxDiff
                + " - responseTime: " + new Date(responseTime) + "\n");
        buffer.append("duration: " + duration + " - startTime: " + new Date(startTime) + " - endTime: " + new Date(endTime)
                + "\n");
        buffer.append("duration in ms: " + duration + " - startTime: " + startTime + " - endTime: " + endTime + "\n");
        buffer.append("\n");
        buffer.append("Header:\n");
        // The header part stays empty when no header map was given.
        if (headerFields != null && headerFields.keySet() != null) {
            for (java.util.Iterator<String> iterator = headerFields.keySet().iterator(); iterator.hasNext();) {
                String next = iterator.next();
                buffer.append("Key: " + next + " - value: " + headerFields.get(next) + "\n");
            }
        }
        return buffer.toString();
    }
}
