/*
 * Power state with conversions to and from strings, device levels and booleans. MIXED and UNKNOWN
 * count as off in every outbound conversion.
 */
package com.qualeno.core.model;

public enum PowerState {
    ON,
    OFF,
    MIXED,
    UNKNOWN;

    public int toLevel() {
        switch (this) {
            case ON: {
                return 0xFFFF;
            }
            default: {
                return 0x0;
            }
        }
    }

    /**
     * Only all-lowercase or all-uppercase names match, so "On" yields UNKNOWN. A null argument
     * yields null rather than UNKNOWN.
     */
    public static PowerState fromString(String powerState) {
        PowerState res = null;
        if (powerState != null) {
            switch (powerState) {
                case "on":
                case "ON": {
                    res = PowerState.ON;
                    break;
                }
                case "off":
                case "OFF": {
                    res = PowerState.OFF;
                    break;
                }
                case "mixed":
                case "MIXED": {
                    res = PowerState.MIXED;
                    break;
                }
                case "unknown":
                case "UNKNOWN":
                default:
                    res = PowerState.UNKNOWN;
                    break;
            }

        }
        return res;
    }

    public String toCloudString() {
        return ((this == PowerState.ON) ? "on" : "off");
    }

    /**
     * Any non-zero level is ON, so MIXED passed through toLevel and back comes out as OFF.
     */
    public static PowerState fromLevel(int level) {
        return (level == 0 ? PowerState.OFF : PowerState.ON);
    }

    public boolean toBoolean() {
        return (this == PowerState.ON);
    }

    public static PowerState fromBoolean(boolean state) {
        return state ? ON : OFF;
    }
}
