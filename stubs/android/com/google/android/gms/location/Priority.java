package com.google.android.gms.location;

/**
 * Stand-in for Play services' location priorities.
 */
public final class Priority {
    private Priority() {
    }

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
}
