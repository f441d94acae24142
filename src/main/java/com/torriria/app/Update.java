/*
 * Holds one parsed manifest entry and reads this app's installed version from the package manager,
 * returning 0 or an empty name when the lookup throws. The last check time and a skipped version
 * code live in the private preferences file named "otd".
 */
package com.torriria.app;

import android.content.Context;
import android.content.SharedPreferences;

/** 更新清单条目与本机版本、检查记录。 */
public final class Update {
    private Update() {}

    public static final class Info {
        public int versionCode;
        public String versionName = "", sha256 = "", signerSha256 = "", notes = "", apkUrl = "";

        /**
         * The comparison is strict, so an entry with the installed code is not newer.
         */
        public boolean isNewerThan(int code) { return versionCode > code; }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("otd", Context.MODE_PRIVATE);
    }

    public static int versionCode(Context c) {
        try {
            // The long version code is narrowed to int.
            return (int) c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) { return 0; }
    }

    public static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    public static void setLastCheckMs(Context c, long v) { sp(c).edit().putLong("upd_last", v).apply(); }
    /**
     * 0 is returned while no version has been skipped.
     */
    public static int skippedVersion(Context c) { return sp(c).getInt("upd_skip", 0); }
    public static void setSkippedVersion(Context c, int v) { sp(c).edit().putInt("upd_skip", v).apply(); }
}
