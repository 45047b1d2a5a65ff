// Stand-in for fetch2's Fetch (the download manager; the library is not served): the default instance's configuration.
package com.tonyodev.fetch2;

public interface Fetch {

    /** Holds the configuration the default instance is built with. */
    final class Impl {
        private static FetchConfiguration defaultConfiguration;

        private Impl() {
        }

        public static synchronized void setDefaultInstanceConfiguration(FetchConfiguration fetchConfiguration) {
            defaultConfiguration = fetchConfiguration;
        }
    }
}
