/*
 * Groups sessions that share one time value into a single graph point: Add accepts an age when the
 * point is empty (time 0) or the time matches, and getAge returns their average.
 */
package com.telredor.iheart.iheart;

public class HistoryPoint {
    public long time = 0;
    public double AgeTotal = 0;
    public int n = 0;
    HistoryPoint() {
    }
    public boolean Add(double Age, long t) {
        if (time == 0) {
            time = t;
            AgeTotal += Age;
            n++;
            return true;
        }
        else if (time == t) {
            AgeTotal += Age;
            n++;
            return true;
        }
        return false;
    }
    public double getAge() {
        if (n > 0) return AgeTotal/n;
        else return 0;
    }
}
