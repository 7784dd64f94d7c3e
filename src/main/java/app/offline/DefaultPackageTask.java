/*
 * Exposes a shared BaseState instance through the static INSTANCE field.
 */
package app.offline;

public final class DefaultPackageTask extends BaseState {
    public static final DefaultPackageTask INSTANCE = new DefaultPackageTask();
}
