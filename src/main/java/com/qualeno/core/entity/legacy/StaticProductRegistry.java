/*
 * Maps numeric vendor and product ids to display names, and builds a readable label from a
 * vendor/product id pair. Each enum constant carries an id and a name. The lifxProducts list holds
 * every product constant but not the vendor one. getProductName checks the vendor id first and
 * only then searches that list for the product id.
 */
package com.qualeno.core.entity.legacy;

import java.util.ArrayList;
import java.util.List;

public enum StaticProductRegistry {

    /**
     * Vendor entry. Its id is compared with the vendor argument of getProductName. It is left out
     * of lifxProducts, so the product search never returns it.
     */
    VID_LIFX(0x001, "LIFX"),
    PID_LMBV6_A21_COLOR(0x0001, "Original"),
    PID_LMBG_GU10_COLOR(0x0003, "Color 650"),
    PID_LIGHT_EMULATOR(0x0007, "Light Emulator"),

    PID_LCMV4_A19_WHITE_LV(10, "White 800 LV"),
    PID_LCMV4_A19_WHITE_HV(11, "White 800 HV"),
    PID_LCMV4_A19_WHITE_OEM_LV(12, "LCMv4 A19 White OEM LV"),
    PID_LCMV4_A19_WHITE_OEM_HV(13, "LCMv4 A19 White OEM HV"),
    PID_LCMV4_A19_COLOR_PROTO(14, "Carbon Prototype"),
    PID_LCMV4_A21_COLOR(15, "LCMv4 A21 Color"),
    PID_VIRTUAL_BULB(17, "Virtual Bulb"),
    PID_LCMV4_BR30_WHITE_LV(18, "White 900 BR30"),
    PID_LCMV4_BR30_WHITE_HV(19, "White 900 BR30"),
    PID_LCMV4_BR30_COLOR(20, "Color 1000 BR30"),
    PID_LCMV4_GU10_COLOR(21, "LCMv4 GU10 Color"),
    PID_LCMV4_A19_COLOR(22, "Color 1000");


    public static final List<StaticProductRegistry> lifxProducts = new ArrayList<StaticProductRegistry>() {{
        add(PID_LMBV6_A21_COLOR);
        add(PID_LMBG_GU10_COLOR);
        add(PID_LIGHT_EMULATOR);
        add(PID_LCMV4_A19_WHITE_LV);
        add(PID_LCMV4_A19_WHITE_HV);
        add(PID_LCMV4_A19_WHITE_OEM_LV);
        add(PID_LCMV4_A19_WHITE_OEM_HV);
        add(PID_LCMV4_A19_COLOR_PROTO);
        add(PID_LCMV4_A21_COLOR);
        add(PID_VIRTUAL_BULB);
        add(PID_LCMV4_BR30_WHITE_LV);
        add(PID_LCMV4_BR30_WHITE_HV);
        add(PID_LCMV4_BR30_COLOR);
        add(PID_LCMV4_GU10_COLOR);
        add(PID_LCMV4_A19_COLOR);
    }};

    private long id;
    private String name;

    StaticProductRegistry(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getID() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }


    /**
     * Joins the vendor name and product name with a space, using "?" for either one not found.
     * Vendor 1 with product 22 gives "LIFX Color 1000", vendor 1 with product 99 gives "LIFX ?",
     * and any other vendor gives "? ?" without the product being looked at. The Long arguments are
     * unboxed for the == comparisons.
     */
    public static String getProductName(Long vendorId, Long productId) {
        String vendorName = "?";
        String productName = "?";
        if (vendorId == StaticProductRegistry.VID_LIFX.getID()) {
            vendorName = StaticProductRegistry.VID_LIFX.toString();
            for (StaticProductRegistry lifxProduct : StaticProductRegistry.lifxProducts) {
                if (productId == lifxProduct.getID()) {
                    productName = lifxProduct.toString();
                    break;
                }
            }
        }
        return String.format("%s %s", vendorName, productName).trim();
    }
}
