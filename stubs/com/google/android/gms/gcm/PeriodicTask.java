// Stand-in for Play services' PeriodicTask: a task run once in every period, within its last flex seconds.
package com.google.android.gms.gcm;

public final class PeriodicTask extends Task {
    public static final class Builder extends Task.Builder {
        private long periodS = -1;
        private long flexS = -1;

        public Builder setPeriod(long periodSeconds) {
            periodS = periodSeconds;
            return this;
        }

        public Builder setFlex(long flexSeconds) {
            flexS = flexSeconds;
            return this;
        }

        @Override
        public PeriodicTask build() {
            if (periodS <= 0) {
                throw new IllegalArgumentException("A periodic task needs a period.");
            }
            return new PeriodicTask(this);
        }
    }

    /**
     * There is no getPeriod or getFlex here, unlike Play services' PeriodicTask.
     */
    private final long periodS;
    private final long flexS;

    private PeriodicTask(Builder builder) {
        super(builder);
        periodS = builder.periodS;
        flexS = builder.flexS < 0 ? builder.periodS : Math.min(builder.flexS, builder.periodS);
    }

    @Override
    public String toString() {
        return "PeriodicTask{" + tag + " every " + periodS + "s, flex " + flexS + "s}";
    }
}
