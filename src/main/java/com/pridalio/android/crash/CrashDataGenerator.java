/*
 * Builds a crash report as JSON holding the exception's class name, message, stack trace and the
 * CrashEnvironment, then gzip-compresses its UTF-8 bytes; a failure in either step becomes an
 * IllegalStateException.
 */
package com.pridalio.android.crash;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash data: the exception, its stack trace and the environment, as gzip-compressed JSON.
 */
public class CrashDataGenerator implements CrashDataSource {

    @NonNull
    private final CrashEnvironment environment;

    public CrashDataGenerator(@NonNull CrashEnvironment environment) {
        this.environment = environment;
    }

    @NonNull
    @Override
    public byte[] generate(@NonNull Throwable throwable) {
        try {
            // putOpt leaves out the message key when the throwable has no message.
            JSONObject json = new JSONObject()
                    .put("exceptionType", throwable.getClass().getName())
                    .putOpt("message", throwable.getMessage())
                    .put("stackTrace", Log.getStackTraceString(throwable))
                    .put("environment", environment.toJson());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(json.toString().getBytes("UTF-8"));
            // Closing the gzip stream writes its remaining data and trailer, so it must come
            // before toByteArray.
            gzip.close();
            return bytes.toByteArray();
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Cannot generate crash data.", e);
        }
    }
}
