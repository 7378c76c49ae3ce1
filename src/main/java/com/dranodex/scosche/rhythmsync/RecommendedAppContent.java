/*
 * Keeps one static, process-wide list of recommended apps, each wrapping only a name that its
 * toString returns.
 */
package com.dranodex.scosche.rhythmsync;

import java.util.ArrayList;
import java.util.List;

public class RecommendedAppContent {

    /**
     * The list of recommended apps.
     */
    public static final List<RecommendedApp> ITEMS = new ArrayList<RecommendedApp>();

    /**
     * Appends in insertion order; duplicates are kept.
     */
    private static void addItem(RecommendedApp item) {
        ITEMS.add(item);
    }

    public static class RecommendedApp {
        public final String name;

        public RecommendedApp(String name) {
            this.name = name;
        }

        /**
         * Returns the bare name, which is null if constructed with null.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
