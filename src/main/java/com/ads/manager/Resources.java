/*
 * Groups two fixed integer constants under a nested Strings class.
 */
package com.ads.manager;

public final class Resources {
    public static final class Strings {
        public static final int app_name = 2131427367;

        public static final int common_google_play_services_unknown_issue = 2131427368;
    }
}
