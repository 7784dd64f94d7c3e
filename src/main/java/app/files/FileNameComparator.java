/*
 * Orders File objects by their getName() value in natural String order; parent directories play no
 * part.
 */
package app.files;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileNameComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((File) a).getName(), ((File) b).getName());
    }
}
