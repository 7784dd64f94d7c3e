/*
 * Builds an ordinal-to-branch table for offline package states once, at class initialization.
 * READY, NEEDS_UPDATE, RESUMABLE, NEEDS_DOWNLOAD, DOWNLOADING, UNZIPPING, FAILED and CANCELLED
 * become 1 to 8 in that order. A state not listed keeps 0 and falls to a switch's default branch,
 * and the field is assigned only after all eight entries are written.
 */
package app.offline;

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState;

// Ordinal-to-branch tables for switches over package state and package phase.
public abstract class PackageStateMap {
    public static final int[] $SwitchMap$co$rendania$translation$offlinemodel$TmkOfflineModelPackageState;

    static {
        // Sized from values() at run time, so the array covers every ordinal of the loaded enum
        // even if it holds more than eight constants.
        int[] stateMap = new int[TmkOfflineModelPackageState.values().length];
        // A constant missing from the loaded enum throws NoSuchFieldError here; the catch leaves
        // that slot at 0 and keeps class initialization from failing.
        try {
            stateMap[TmkOfflineModelPackageState.READY.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkOfflineModelPackageState.NEEDS_UPDATE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkOfflineModelPackageState.RESUMABLE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkOfflineModelPackageState.NEEDS_DOWNLOAD.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkOfflineModelPackageState.DOWNLOADING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkOfflineModelPackageState.UNZIPPING.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkOfflineModelPackageState.FAILED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateMap[TmkOfflineModelPackageState.CANCELLED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$offlinemodel$TmkOfflineModelPackageState = stateMap;
        int[] phaseMap = new int[PackagePhase.values().length];
        try {
            phaseMap[PackagePhase.DOWNLOADING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            phaseMap[PackagePhase.UNZIPPING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            phaseMap[PackagePhase.DONE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            phaseMap[PackagePhase.IDLE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
