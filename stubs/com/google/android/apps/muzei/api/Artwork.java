// Stand-in for the Muzei art-source API (see MuzeiArtSource): one published picture.
package com.google.android.apps.muzei.api;

import android.net.Uri;

public class Artwork {
    public static class Builder {
        public Builder title(String title) {
            return this;
        }

        public Builder byline(String byline) {
            return this;
        }

        public Builder imageUri(Uri imageUri) {
            return this;
        }

        public Artwork build() {
            return new Artwork();
        }
    }
}
