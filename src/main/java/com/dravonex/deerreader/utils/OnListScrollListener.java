/*
 * Single-method callback that receives an int change when a list scrolls.
 */
package com.dravonex.deerreader.utils;

public interface OnListScrollListener {
    void onScroll(int change);
}
