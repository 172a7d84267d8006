// Stand-in for Play services' OneoffTask: a task run once, within a window of seconds from when it is scheduled.
package com.google.android.gms.gcm;

public final class OneoffTask extends Task {
    public static final class Builder extends Task.Builder {
        private long windowStartS = -1;
        private long windowEndS = -1;

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStartS = windowStartSeconds;
            windowEndS = windowEndSeconds;
            return this;
        }

        @Override
        public OneoffTask build() {
            if (windowStartS < 0 || windowEndS < windowStartS) {
                throw new IllegalArgumentException("Bad execution window: " + windowStartS + "-" + windowEndS);
            }
            return new OneoffTask(this);
        }
    }

    private final long windowStartS;
    private final long windowEndS;

    private OneoffTask(Builder builder) {
        super(builder);
        windowStartS = builder.windowStartS;
        windowEndS = builder.windowEndS;
    }

    /**
     * Only the window start has a getter here; Play services' OneoffTask also has getWindowEnd.
     */
    public long getWindowStart() {
        return windowStartS;
    }

    @Override
    public String toString() {
        return "OneoffTask{" + tag + " " + windowStartS + "-" + windowEndS + "s}";
    }
}
