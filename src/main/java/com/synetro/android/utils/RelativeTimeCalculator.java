/*
 * Turns a past Unix timestamp in seconds into a localized phrase such as just now, or a count of
 * minutes, hours, days, weeks, months or years ago, read from string resources through the
 * application singleton.
 */
package com.synetro.android.utils;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;

public class RelativeTimeCalculator {

    private static String getHeaderString(int stringId, long time) {
        return ClusterApplication.getInstance().getString(stringId, time);
    }

    private static String getHeaderString(int stringId) {
        return ClusterApplication.getInstance().getString(stringId);
    }

    /**
     * Fractional seconds are floored before the long overload runs.
     */
    public static String calculateRelativeTime(float timestampInFloatSeconds) {
        return calculateRelativeTime((long) Math.floor(timestampInFloatSeconds));
    }

    /**
     * Calculate the amount of time between the current time and the time of something happening. Ex:
     * How many seconds / minutes / hours / days ago a photo happened, or how many minutes / hours
     * ago a group was active in
     */
    public static String calculateRelativeTime(long timestampInSeconds) {

        // Zero returns the literal Never instead of a resource string.
        if(timestampInSeconds == 0) {
            return "Never";
        }

        long currentTimeInSeconds = System.currentTimeMillis() / 1000;
        long diffInSeconds = currentTimeInSeconds - timestampInSeconds;

        // Any difference under a minute, including a negative one from a timestamp in the future,
        // reads as just now.
        if(diffInSeconds < 60) {
            return getHeaderString(R.string.just_now);
        }
        // Each unit is rounded from the previous rounded unit and checked against a cutoff below
        // the next unit's size. Example: 3000 seconds is 50 minutes, which fails the cutoff of 50,
        // and round(50/60) = 1 gives one hour ago. Likewise 25 days rounds to 4 weeks, which fails
        // its cutoff and becomes 1 month.
        long diffInMinutes = Math.round(diffInSeconds / 60.0);
        if(diffInMinutes < 50) {
            return (diffInMinutes == 1) ? getHeaderString(R.string.one_minute_ago) :
                            getHeaderString(R.string.x_minutes_ago, diffInMinutes);
        }
        long diffInHours = Math.round(diffInMinutes / 60.0);
        if(diffInHours < 20) {
            return (diffInHours == 1) ? getHeaderString(R.string.one_hour_ago) :
                    getHeaderString(R.string.x_hours_ago, diffInHours);
        }
        long diffInDays = Math.round(diffInHours / 24.0);
        if(diffInDays < 7) {
            return (diffInDays == 1) ? getHeaderString(R.string.one_day_ago) :
                    getHeaderString(R.string.x_days_ago, diffInDays);
        }
        long diffInWeeks = Math.round(diffInDays / 7.0);
        if(diffInWeeks < 4) {
            return (diffInWeeks == 1) ? getHeaderString(R.string.one_week_ago) :
                    getHeaderString(R.string.x_weeks_ago, diffInWeeks);
        }
        // A month counts as four weeks here, so month counts come from weeks, not calendar months.
        long diffInMonths = Math.round(diffInWeeks / 4.0);
        if(diffInMonths < 12) {
            return (diffInMonths == 1) ? getHeaderString(R.string.one_month_ago) :
                    getHeaderString(R.string.x_months_ago, diffInMonths);
        }
        // Past twelve months there is no cap; years are rounded from months.
        long diffInYears = Math.round(diffInMonths / 12.0);
        return (diffInYears == 1) ? getHeaderString(R.string.one_year_ago) :
                getHeaderString(R.string.x_years_ago, diffInYears);
    }

}
