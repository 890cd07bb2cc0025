package com.renvorio.doforms.android.data;

/**
 * Scale helpers for the trend graphs (TrendGraphHelper): grid steps are "nice" numbers (1, 2 or 5
 * times a power of ten) and labels sit on multiples of the step.
 */
public final class TrendManager {

    private TrendManager() {
    }

    public static final class Graph {

        private Graph() {
        }

        /** The smallest nice number (1, 2, 5 x 10^n) not below value; 1 for a value <= 0. */
        public static double normalize(double value) {
            if (!(value > 0) || Double.isInfinite(value)) {
                return 1;
            }
            double power = Math.pow(10, Math.floor(Math.log10(value)));
            double[] factors = {1, 2, 5, 10};
            for (double factor : factors) {
                double nice = factor * power;
                if (nice >= value * (1 - 1e-9)) {
                    return nice;
                }
            }
            return 10 * power;
        }

        /**
         * value on a multiple of step: rounded down for a negative mode, up for a positive one,
         * to the nearest for 0. Without a step (step <= 0) value itself is made a nice number.
         * Example: normalize(17, 5, -2) is 15.
         */
        public static double normalize(double value, double step, int mode) {
            if (!(step > 0)) {
                return normalize(value);
            }
            double units = value / step;
            if (mode < 0) {
                units = Math.floor(units);
            } else if (mode > 0) {
                units = Math.ceil(units);
            } else {
                units = Math.rint(units);
            }
            return units * step;
        }
    }
}
