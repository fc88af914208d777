/*
 * Stand-in for the launcher's premium (billing) check, which can't be had here. It answers
 * "not premium"; only a test's own call to setPremiumUser changes that.
 */
package com.gau.go.launcherex.theme.classic;

import android.content.Context;

public class ThemeOperations {

    private static boolean sPremiumUser;

    public static boolean isPremiumUser(Context context) {
        return sPremiumUser;
    }

    /**
     * For tests only.
     */
    public static void setPremiumUser(boolean premiumUser) {
        sPremiumUser = premiumUser;
    }
}
