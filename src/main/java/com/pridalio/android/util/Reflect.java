/*
 * Small reflection helpers that load a class by name, look up a field declared on a class and make
 * it accessible, and read a boolean from that field.
 */
package com.pridalio.android.util;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;

public final class Reflect {

    private Reflect() {
    }

    public static Class<?> getClass(@NonNull String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static Field getField(@NonNull Class<?> klass, @NonNull String fieldName) throws NoSuchFieldException {
        // getDeclaredField searches only klass itself, so a field inherited from a superclass
        // gives NoSuchFieldException. setAccessible(true) lets private fields be read.
        Field field = klass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    public static boolean getBoolean(Object instance, @NonNull Field field) throws IllegalAccessException {
        return field.getBoolean(instance);
    }
}
