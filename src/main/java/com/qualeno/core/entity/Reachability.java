/*
 * An immutable record of which of three transports reach a device; the no-arg constructor means
 * none of them does. isReachable is true when any one flag is set. equals and hashCode compare all
 * three flags, so instances compare by value and can serve as map keys.
 */
package com.qualeno.core.entity;

/**
 * The transports that currently reach a device: the LAN, the cloud broker, or a custom transport.
 */
public final class Reachability {
    private final boolean viaLAN;
    private final boolean viaCloud;
    private final boolean viaCustom;

    public Reachability() {
        this(false, false, false);
    }

    public Reachability(boolean viaLAN, boolean viaCloud, boolean viaCustom) {
        this.viaLAN = viaLAN;
        this.viaCloud = viaCloud;
        this.viaCustom = viaCustom;
    }

    public boolean isReachable() {
        return viaLAN || viaCloud || viaCustom;
    }

    public boolean isReachableViaLAN() {
        return viaLAN;
    }

    public boolean isReachableViaCloud() {
        return viaCloud;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Reachability && ((Reachability) o).viaLAN == viaLAN
                && ((Reachability) o).viaCloud == viaCloud && ((Reachability) o).viaCustom == viaCustom;
    }

    @Override
    public int hashCode() {
        // Packs the flags into bits worth 1, 2 and 4, so each of the eight combinations hashes to
        // a distinct value from 0 to 7. For example, LAN plus custom gives 5.
        return (viaLAN ? 1 : 0) + (viaCloud ? 2 : 0) + (viaCustom ? 4 : 0);
    }
}
