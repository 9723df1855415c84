/*
 * Stand-in for the support library's android.support.annotation.Nullable, which no registry here
 * serves: a marker with no effect.
 */
package android.support.annotation;

public @interface Nullable {
}
