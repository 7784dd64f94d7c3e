/*
 * Builds, once at class load, a table indexed by Scenario ordinal that gives ONE_TO_ONE case
 * number 1 and leaves every other constant at 0, for switches over Scenario.
 */
package app.room;

import co.rendania.translation.enums.Scenario;

/**
 * 场所描述的枚举转换
 */
public abstract class ScenarioSwitchMap {
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;

    static {
        int[] scenarioMap = new int[Scenario.values().length];
        try {
            scenarioMap[Scenario.ONE_TO_ONE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$co$rendania$translation$enums$Scenario = scenarioMap;
    }
}
