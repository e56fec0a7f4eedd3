// Stand-in for the support library's @DrawableRes: marks an int parameter holding a drawable resource id; not the real library.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface DrawableRes {
}
