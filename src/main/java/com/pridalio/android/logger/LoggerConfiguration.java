/*
 * Holds the project key, console settings and service zone that a Logger uses, and the nested
 * Builder assembles them. The builder writes straight into one private instance. build checks that
 * the key and the settings are set before it hands that instance out, and the zone starts as REAL
 * unless it is set.
 */
package com.pridalio.android.logger;

import androidx.annotation.NonNull;

import com.pridalio.android.ServiceZone;
import com.pridalio.android.logger.settings.ConsoleSettings;
import com.pridalio.android.util.Validate;

/**
 * What a {@link Logger} sends under: its project key, settings and service zone.
 */
public class LoggerConfiguration {

    private String projectKey;
    private ConsoleSettings settings;
    /**
     * REAL unless setServiceZone replaces it; build still checks it for null because the setter
     * stores whatever it is given.
     */
    private ServiceZone serviceZone = ServiceZone.REAL;

    private LoggerConfiguration() {
    }

    @NonNull
    public String getProjectKey() {
        return projectKey;
    }

    @NonNull
    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    public static class Builder {
        /**
         * The one instance each builder fills; build returns this same object, so calling a setter
         * after build changes the configuration already returned.
         */
        private final LoggerConfiguration configuration = new LoggerConfiguration();

        public Builder setProjectKey(@NonNull String projectKey) {
            configuration.projectKey = projectKey;
            return this;
        }

        public Builder setSettings(@NonNull ConsoleSettings settings) {
            configuration.settings = settings;
            return this;
        }

        public Builder setServiceZone(@NonNull ServiceZone serviceZone) {
            configuration.serviceZone = serviceZone;
            return this;
        }

        public LoggerConfiguration build() {
            // Checks run in this order, so with both key and settings missing the key's message is
            // the one reported.
            Validate.notNullOrEmpty(configuration.projectKey, "Project key cannot be null or empty.");
            Validate.notNull(configuration.settings, "Settings cannot be null.");
            Validate.notNull(configuration.serviceZone, "Service zone cannot be null.");
            return configuration;
        }
    }
}
