// Stand-in for the hidden framework interface com.android.internal.util.Predicate (gone from Android 35),
// which ACRA 4.9.2 uses (org.acra.util.IOUtils, LogCatCollector): without it ACRA.init fails, e.g. in
// NorranexApplication.onCreate under Robolectric.
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
