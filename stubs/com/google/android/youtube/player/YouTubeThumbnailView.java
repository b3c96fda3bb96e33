// Stand-in for the YouTube player API's thumbnail view, which no registry serves. The project
// only tests views against this type.
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
    public YouTubeThumbnailView(Context context) {
        super(context);
    }
}
