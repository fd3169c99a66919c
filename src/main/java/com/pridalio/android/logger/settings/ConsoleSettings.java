package com.pridalio.android.logger.settings;

/**
 * Logger settings given in code (the console's), rather than fetched: the defaults.
 */
public class ConsoleSettings {
}
