/*
 * Holds one image address and reports whether a given source string equals it exactly.
 */
package com.dravonex.deerreader.text;

public class FirstImageGetter implements FullHtml.ImageGetter {
    private String mFirstImageURL;

    public FirstImageGetter(String firstImageURL) {
        mFirstImageURL = firstImageURL;
    }

    public boolean isFirstImage(String source) {
        return mFirstImageURL.equals(source);
    }
}
