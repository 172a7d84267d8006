// Stand-in for Play services' MessagesOptions: the options the Nearby Messages API is added with.
package com.google.android.gms.nearby.messages;

public final class MessagesOptions {
    public static final class Builder {
        private int permissions;

        /** A mask of discovery permissions (2 = BLE only). */
        public Builder setPermissions(int permissions) {
            this.permissions = permissions;
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions(permissions);
        }
    }

    final int permissions;

    private MessagesOptions(int permissions) {
        this.permissions = permissions;
    }
}
