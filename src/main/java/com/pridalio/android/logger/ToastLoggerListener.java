/*
 * Callback interface a caller implements to learn whether each log entry was sent, dropped by a
 * filter, saved, or failed with an exception.
 */
package com.pridalio.android.logger;

import androidx.annotation.NonNull;

import com.pridalio.android.logger.filter.LogFilter;

/**
 * Hears what became of each log entry.
 */
public interface ToastLoggerListener {

    void onSuccess(@NonNull LogEntry log);

    void onFilter(@NonNull LogEntry log, @NonNull LogFilter filter);

    void onSave(@NonNull LogEntry log);

    void onError(@NonNull LogEntry log, @NonNull Exception e);
}
