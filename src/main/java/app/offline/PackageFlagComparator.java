/*
 * Sorts OfflineModelPackage objects by their isDefaultName flag alone.
 */
package app.offline;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Packages with the flag set sort first.
public final class PackageFlagComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object a, Object b) {
        // True maps to 0 and false to 1, so a true package compared against a false one yields -1,
        // and equal flags yield 0.
        return ComparisonsKt.compareValues(!((OfflineModelPackage) a).isDefaultName ? 1 : 0,
                !((OfflineModelPackage) b).isDefaultName ? 1 : 0);
    }
}
