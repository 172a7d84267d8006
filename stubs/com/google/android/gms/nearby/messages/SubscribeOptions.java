// Stand-in for Play services' SubscribeOptions: a subscription's discovery strategy and message filter.
package com.google.android.gms.nearby.messages;

public final class SubscribeOptions {
    public static final class Builder {
        private Strategy strategy = Strategy.BLE_ONLY;
        private MessageFilter filter;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            // Play services would default to all of the app's message types; this stub throws
            // instead.
            if (filter == null) {
                throw new IllegalArgumentException("The stand-in subscribes to iBeacons only: set a filter.");
            }
            return new SubscribeOptions(strategy, filter);
        }
    }

    final Strategy strategy;
    final MessageFilter filter;

    private SubscribeOptions(Strategy strategy, MessageFilter filter) {
        this.strategy = strategy;
        this.filter = filter;
    }
}
