/*
 * Analytics event sink: one key-value pair, or parallel key and value arrays.
 */
package com.brirelin.common.advar.mobile;

/**
 * Sends analytics events.
 */
public interface IAdStatisticHelper {
    void statisticEvent(String mainKey, String eventKey, String eventValue);

    void statisticEvent(String mainKey, String[] eventKeys, String[] eventValues);
}
