/*
 * Turns model entities (lights, groups, locations, scenes) into user-facing names, works out power
 * and reachability of light targets, builds schedule day labels and clickable HTML links, colours
 * the action bar and classifies the screen size. getEntityDisplayName dispatches on the runtime
 * type to the light, group and location helpers. The location helper reads the connected Wi-Fi
 * SSID for the default location. The nested comparator sorts entities by those same display names
 * with a locale-aware Collator. The static methods keep no shared state; only the comparator holds
 * fields.
 */
package com.qualeno.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.qualeno.core.entity.CurrentNetwork;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.util.WeekDay;
import com.qualeno.lifx.R;

import java.text.Collator;
import java.util.Comparator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public abstract class DisplayUtil {

    /**
     * Returns an empty string for a null light; otherwise the light's own name, or, when that is
     * null or empty, the default name template filled with the display serial from the light's id.
     */
    public static String getLightDisplayName(final Context context, final Light light) {

        String name = "";
        if (light != null) {
            name = light.getName();
            if (name == null || name.length() <= 0) {
                name = context.getString(R.string.default_light_name, light.getId().getDisplaySerial());
            }
        }
        return name;
    }

    /**
     * Three reserved group ids map to fixed localized labels before the group's own name is
     * consulted, and both legacy ids share one label. The group must be non-null because its id is
     * read first.
     */
    public static String getGroupDisplayName(final Context context, final Group group) {
        final LUID id = group.getId();
        if (CurrentNetwork.UNCONFIGURED_GROUP_ID.equals(id)) {
            return context.getString(R.string.group_unconfigured);
        } else if (CurrentNetwork.LEGACY_GROUP_ID.equals(id)) {
            return context.getString(R.string.group_legacy);
        } else if (CurrentNetwork.LEGACY_UNCONFIG_COMBINED_ID.equals(id)) {
            return context.getString(R.string.group_legacy);
        } else {
            String name = group.getName();
            if (name == null || name.length() <= 0) {
                name = context.getResources().getString(R.string.default_group_name);
            }
            return name;
        }
    }

    /**
     * Returns the current SSID with its surrounding double quotes removed. It returns an empty
     * string when the connection info has no BSSID, and the local-location label when the SSID is
     * null or empty.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        // The BSSID check takes precedence, so whatever SSID value is reported is ignored whenever
        // no BSSID is present.
        if (wifiInfo.getBSSID() == null) {
            ssid = "";
        } else if (ssid != null && !ssid.isEmpty()) {
            // Only SSIDs wrapped in double quotes are rewritten; an unquoted value is returned
            // unchanged. Example: the quoted value "Home" becomes Home.
            if (ssid.matches("^\"(.*)\"$")) {
                Pattern p = Pattern.compile("^\"(.*)\"$");
                Matcher m = p.matcher(ssid);
                boolean b = m.find();
                // Removes only one leading and one trailing quote, so quotes inside the name are
                // kept.
                if (b) ssid = ssid.replaceAll("^\"|\"$", "");
                else ssid = context.getString(R.string.location_local);
            }
        } else ssid = context.getString(R.string.location_local);
        return ssid;
    }

    /**
     * A null location gives an empty string. The default location id is shown as the current Wi-Fi
     * SSID, which is empty when there is no BSSID. Any other location uses its name, or the
     * default location label when that is empty.
     */
    public static String getLocationDisplayName(final Context context, final Location location) {
        if (location == null) {
            return "";
        } else if (LUID.DEFAULT_LOCATION_ID.equals(location.getId())) {
            String ssid = DisplayUtil.getWifiSsid(context);
            if (ssid == null) ssid = context.getResources().getString(R.string.location_local);
            return ssid;
        } else {
            String name = location.getName();
            if (name == null || name.length() <= 0) {
                name = context.getResources().getString(R.string.default_location_name);
            }
            return name;
        }
    }

    /**
     * Dispatching on the runtime type gives lights, groups and locations their fallback names.
     * Scenes and any other entity use getName() directly, and null yields an empty string.
     */
    public static String getEntityDisplayName(final Context context, final Entity entity) {
        if (entity instanceof Light) {
            return DisplayUtil.getLightDisplayName(context, (Light) entity);
        } else if (entity instanceof Group) {
            return DisplayUtil.getGroupDisplayName(context, (Group) entity);
        } else if (entity instanceof Location) {
            return DisplayUtil.getLocationDisplayName(context, (Location) entity);
        } else if (entity instanceof Scene) {
            return entity.getName();
        } else if (entity != null) {
            return entity.getName();
        } else {
            return "";
        }
    }

    /**
     * ON and MIXED both count as powered; a null target or any other state gives false.
     */
    public static boolean isPoweredOn(final LightTarget target) {
        if (target != null) {
            switch (target.getPowerState()) {
                case ON:
                case MIXED:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    public static boolean isEntityReachable(final LightEntity entity) {
        return entity != null && isTargetReachable(entity.getLightTarget());
    }

    /**
     * A single light uses its own reachability, and a collection is reachable as soon as one
     * member is. Any other target type, including null, is unreachable.
     */
    public static boolean isTargetReachable(final LightTarget target) {
        if (target instanceof Light) {
            return ((Light) target).getReachability().isReachable();
        } else if (target instanceof LightCollection) {
            final LightCollection col = (LightCollection) target;
            // While the collection's monitor is held, other code synchronizing on the same object
            // cannot change it mid-loop. The loop returns on the first reachable light, which
            // releases the lock.
            synchronized (col) {
                for (final Light light : (LightCollection) target) {
                    if (light.getReachability().isReachable()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Overload that resolves the resources from the context.
     */
    public static String getScheduleDaysText(final Context context, Set<WeekDay> days) {
        return getScheduleDaysText(context.getResources(), days);
    }

    /**
     * Picks the most compact label: a single day name, "everyday" for all seven, "none" for an
     * empty set, "weekdays" for exactly Monday to Friday, "weekends" for exactly Saturday and
     * Sunday. Otherwise it builds a comma-separated list of short names in Monday-first order.
     * Example: MONDAY, WEDNESDAY and SATURDAY give the mon, wed and sat short names joined by ",
     * ".
     */
    public static String getScheduleDaysText(final Resources res, Set<WeekDay> days) {
        String daysOfTheWeek = res.getString(R.string.schedule_day_none);

        boolean isMonday    = days.contains(WeekDay.MONDAY);
        boolean isTuesday   = days.contains(WeekDay.TUESDAY);
        boolean isWednesDay = days.contains(WeekDay.WEDNESDAY);
        boolean isThursDay  = days.contains(WeekDay.THURSDAY);
        boolean isFriday    = days.contains(WeekDay.FRIDAY);
        boolean isSaturday  = days.contains(WeekDay.SATURDAY);
        boolean isSunday    = days.contains(WeekDay.SUNDAY);

        // The schedule_week_days array is indexed from Monday at 0 to Sunday at 6, so the array
        // resource must keep that order.
        if (days.size() == 1) {
            if (isMonday) {
                daysOfTheWeek = res.getStringArray(R.array.schedule_week_days)[0];
            } else if (isTuesday) {
                daysOfTheWeek = res.getStringArray(R.array.schedule_week_days)[1];
            } else if (isWednesDay) {
                daysOfTheWeek = res.getStringArray(R.array.schedule_week_days)[2];
            } else if (isThursDay) {
                daysOfTheWeek = res.getStringArray(R.array.schedule_week_days)[3];
            } else if (isFriday) {
                daysOfTheWeek = res.getStringArray(R.array.schedule_week_days)[4];
            } else if (isSaturday) {
                daysOfTheWeek = res.getStringArray(R.array.schedule_week_days)[5];
            } else if (isSunday) {
                daysOfTheWeek = res.getStringArray(R.array.schedule_week_days)[6];
            }

        } else if (days.size() == 7) {
            daysOfTheWeek = res.getString(R.string.schedule_day_everyday);
        } else if (days.size() == 0) {
            daysOfTheWeek = res.getString(R.string.schedule_day_none);
        } else if (isMonday && isTuesday && isWednesDay && isThursDay && isFriday && !isSaturday && !isSunday) {
            daysOfTheWeek = res.getString(R.string.schedule_day_weekdays);
        } else if (!isMonday && !isTuesday && !isWednesDay && !isThursDay && !isFriday && isSaturday && isSunday) {
            daysOfTheWeek = res.getString(R.string.schedule_day_weekends);
        } else if (days.size() > 0 && days.size() < 7) {
            // Each included day appends its short name plus ", ", and the final substring drops
            // the last separator. Example: Monday and Tuesday give "Mon, Tue, " and then "Mon,
            // Tue".
            daysOfTheWeek = "";
            daysOfTheWeek += isMonday     ? String.format("%s, ", res.getString(R.string.schedule_day_mon)) : "";
            daysOfTheWeek += isTuesday    ? String.format("%s, ", res.getString(R.string.schedule_day_tue)) : "";
            daysOfTheWeek += isWednesDay  ? String.format("%s, ", res.getString(R.string.schedule_day_wed)) : "";
            daysOfTheWeek += isThursDay   ? String.format("%s, ", res.getString(R.string.schedule_day_thu)) : "";
            daysOfTheWeek += isFriday     ? String.format("%s, ", res.getString(R.string.schedule_day_fri)) : "";
            daysOfTheWeek += isSaturday   ? String.format("%s, ", res.getString(R.string.schedule_day_sat)) : "";
            daysOfTheWeek += isSunday     ? String.format("%s, ", res.getString(R.string.schedule_day_sun)) : "";

            daysOfTheWeek = daysOfTheWeek.substring(0, daysOfTheWeek.length() - 2);
        }
        return daysOfTheWeek;
    }

    /**
     * Loads up to three string resources, where an id of 0 leaves that piece null. textResId
     * supplies the lead text, htmlResId the link target and linkResId the visible link label, and
     * all three go to setHtmlLinkText.
     */
    public static void showLinkedText(final Context context, final int textResId, final int htmlResId, final int linkResId, final TextView tv, int nbNewLines) {
        String before = null;
        String html   = null;
        String link   = null;
        if (textResId != 0) {
            before = context.getString(textResId);
        }
        if (htmlResId != 0) {
            html = context.getString(htmlResId);
        }
        if (linkResId != 0) {
            link = context.getString(linkResId);
        }
        setHtmlLinkText(before, html, link, tv, nbNewLines);
    }

    /**
     * Builds an anchor whose href is html and whose text is link. preText comes first, followed by
     * two, one or no <br> breaks for nbNewLines of 2, 1 or anything else. A null preText drops
     * both the prefix and the breaks. Example: nbNewLines 3 puts the link directly after the text.
     */
    @SuppressWarnings("deprecation")
    public static void setHtmlLinkText(String preText, String html, String link, final TextView html_text, int nbNewLines) {
        String temp;
        if (preText != null) {
            if (nbNewLines == 2) {
                temp = String.format("%s<br><br><a href=\"%s\">%s</a>", preText, html, link);
            } else if (nbNewLines == 1) {
                temp = String.format("%s<br><a href=\"%s\">%s</a>", preText, html, link);
            } else {
                temp = String.format("%s<a href=\"%s\">%s</a>", preText, html, link);
            }
        } else {
            temp = String.format("<a href=\"%s\">%s</a>", html, link);
        }

        html_text.setText(Html.fromHtml(temp));

        // LinkMovementMethod makes the anchor respond to taps; without it the link would be styled
        // but not clickable.
        html_text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * color is a color resource id, resolved with no theme. The action bar always gets it, and the
     * status bar also gets it on API 21 and above, where Window.setStatusBarColor exists.
     */
    public static void applyActionBarColor(Activity activityContext, ActionBar actionBar, Resources resources, int color) {
        actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesCompat.getColor(resources, color, null)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activityContext.getWindow().setStatusBarColor(ResourcesCompat.getColor(resources, color, null));
    }

    /**
     * Helper method to determine inches diagonal of device screen, used to determine if device type is a phone or a tablet
     * @param context valid application or activity context
     * @return the device screen diagonal in inches
     */
    public static double getScreenDiagonalInches(Context context)
    {
        // Physical size per axis is pixels divided by the measured dpi, combined by Pythagoras.
        // Example: 1080×1920 at 440 dpi on both axes gives about 2.45 by 4.36 inches, a diagonal
        // of about 5.0.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double wi = dm.widthPixels / dm.xdpi;
        double hi = dm.heightPixels / dm.ydpi;
        return Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));
    }

    /**
     * Compares only the size bits of screenLayout, so both LARGE and XLARGE pass.
     */
    private static Boolean isLargeScreenLayout(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Screens from 7 to 8 inches count as tablets only when the shorter side exceeds 800 pixels
     * and the layout is large. Above 8 inches the large layout alone decides, and below 7 inches
     * the answer is always false. Example: a 7.9-inch 768×1024 screen fails the 800-pixel test.
     */
    public static boolean isTablet(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double screenDiagonalInches = getScreenDiagonalInches(context);
        if (screenDiagonalInches >= 7.0 && screenDiagonalInches <= 8.0) {
            return Math.min(dm.widthPixels, dm.heightPixels) > 800 && isLargeScreenLayout(context);
        }
        return screenDiagonalInches > 8.0 && isLargeScreenLayout(context);
    }

    /**
     * Uses the system display density rather than an activity's resources, and truncates toward
     * zero. Example: 10 dp at density 2.75 gives 27 px.
     */
    public static int dpToPx(int dp) {
        return (int) ((dp) * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Inverse conversion, also truncated: 10 px at density 3.0 gives 3 dp.
     */
    public static int pxToDp(int px) {
        return (int) ((px) / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Raw Comparator for sorting LightEntity objects by display name. compare casts both
     * arguments, so any other element type throws ClassCastException.
     */
    public static final class AlphabeticEntityComparator implements Comparator {

        private final Context context;
        private final Collator collator;

        public AlphabeticEntityComparator(final Context context) {
            // Storing the application context rather than the passed one keeps an activity from
            // being held through this comparator.
            this.context = context.getApplicationContext();
            // A Collator for the default locale orders names by locale rules instead of by raw
            // character codes as String.compareTo does.
            this.collator = Collator.getInstance();
        }

        @Override
        public int compare(Object lhsObject, Object rhsObject) {
            return compareEntityNames((LightEntity) lhsObject, (LightEntity) rhsObject);
        }

        /**
         * Names come from getEntityDisplayName, so unnamed entities sort by their fallback labels
         * and null entities sort as empty strings.
         */
        public int compareEntityNames(final LightEntity lhs, final LightEntity rhs) {
            final String lhsName = DisplayUtil.getEntityDisplayName(context, lhs);
            final String rhsName = DisplayUtil.getEntityDisplayName(context, rhs);
            return collator.compare(lhsName, rhsName);
        }
    }
}
