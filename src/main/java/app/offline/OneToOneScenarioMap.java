/*
 * Maps only Scenario.ONE_TO_ONE to branch 1. Every other scenario keeps 0, so a switch using this
 * table treats them all as its default case.
 */
package app.offline;

import co.rendania.translation.enums.Scenario;

// Ordinal-to-branch table for switches over the scenario.
public abstract class OneToOneScenarioMap {
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;

    static {
        int[] map = new int[Scenario.values().length];
        try {
            map[Scenario.ONE_TO_ONE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$enums$Scenario = map;
    }
}
