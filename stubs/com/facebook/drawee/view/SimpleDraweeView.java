// Stand-in for Fresco's com.facebook.drawee.view.SimpleDraweeView: an ImageView (usable in
// layouts) whose setImageURI(String) shows the image of a data: URI (base64) or of a file or
// content URI; null or "" clears it.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;

public class SimpleDraweeView extends ImageView {
    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURI(String uriString) {
        if (uriString == null || uriString.isEmpty()) {
            setImageDrawable(null);
        } else if (uriString.startsWith("data:")) {
            int comma = uriString.indexOf(',');
            byte[] bytes = Base64.decode(uriString.substring(comma + 1), Base64.DEFAULT);
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            Uri uri = Uri.parse(uriString);
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
            } else {
                setImageURI(uri);
            }
        }
    }
}
