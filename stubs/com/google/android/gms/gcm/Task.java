// Stand-in for Play services' GCM Network Manager Task: a unit of background work for a GcmTaskService.
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    public abstract static class Builder {
        String tag;
        String serviceName;
        int requiredNetwork = NETWORK_STATE_CONNECTED;
        boolean requiresCharging;
        boolean persisted;
        boolean updateCurrent;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.serviceName = service.getName();
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        /** Kept across reboots by the real service; the stand-in lives as long as the process. */
        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        /** Whether scheduling replaces a task already scheduled with the same tag and service. */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public abstract Task build();

        /**
         * Only null values are rejected here; Play services' builder also rejects a tag longer
         * than 100 characters.
         */
        void check() {
            if (tag == null || serviceName == null) {
                throw new IllegalArgumentException("A task needs a tag and a service.");
            }
        }
    }

    /**
     * There are no getters for the service, the persistence or the update flag here, unlike Play
     * services' getServiceName, isPersisted and isUpdateCurrent.
     */
    final String tag;
    final String serviceName;
    final int requiredNetwork;
    final boolean requiresCharging;
    final boolean persisted;
    final boolean updateCurrent;

    Task(Builder builder) {
        builder.check();
        tag = builder.tag;
        serviceName = builder.serviceName;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
        persisted = builder.persisted;
        updateCurrent = builder.updateCurrent;
    }

    public String getTag() {
        return tag;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }
}
