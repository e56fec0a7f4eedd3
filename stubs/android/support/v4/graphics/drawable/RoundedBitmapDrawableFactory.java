// Stand-in for the support library's RoundedBitmapDrawableFactory: wraps a bitmap in a RoundedBitmapDrawable; not the real library.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class RoundedBitmapDrawableFactory {

    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        return new RoundedBitmapDrawable(bitmap);
    }
}
