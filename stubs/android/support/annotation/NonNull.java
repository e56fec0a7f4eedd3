// Stand-in for the support library's @NonNull: marks a parameter that must not be null; not the real library.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
