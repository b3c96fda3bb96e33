/*
 * Single-method callback interface whose implementers are handed an integer count.
 */
package com.dravonex.deerreader.syncutils;

public interface SyncTaskDebugListener {
    void onPostExecution(int newCount);
}
