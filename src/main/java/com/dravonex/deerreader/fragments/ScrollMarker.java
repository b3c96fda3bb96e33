/*
 * Lets an implementer report and set whether scrolling mode is entered.
 */
package com.dravonex.deerreader.fragments;

public interface ScrollMarker {

    public boolean isEnterScrollingMode();

    public void setEnterScrollingMode(boolean mode);
}
