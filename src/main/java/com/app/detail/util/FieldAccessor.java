/*
 * Reads a named field's value from one wrapped object by reflection. wrap creates the accessor,
 * getFieldValue finds the field through findField and reads it, and every failure becomes an
 * unchecked ReflectException. equals, hashCode and toString delegate to the wrapped object, so two
 * accessors over equal objects compare equal.
 */
package com.app.detail.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldAccessor {

    private final Object object;

    private FieldAccessor(Object object) {
        this.object = object;
    }

    /**
     * Public fields, inherited ones included, are tried first. After that it walks the declared
     * fields from the runtime class up the superclass chain and opens non-public ones for access.
     * If no class declares the name, it throws with the first lookup's NoSuchFieldException as
     * cause.
     */
    private Field findField(String name) throws ReflectException {
        Class<?> objClass = object.getClass();

        try {
            return objClass.getField(name);
        } catch (NoSuchFieldException e) {

            while (true) {
                try {
                    Field result = objClass.getDeclaredField(name);
                    if (result == null) {
                        return null;
                    }
                    if (!Modifier.isPublic(result.getModifiers()) ||
                            !Modifier.isPublic(result.getDeclaringClass().getModifiers())) {
                        if (!result.isAccessible()) {
                            result.setAccessible(true);
                        }
                    }
                    return result;
                } catch (NoSuchFieldException ignore) {
                    objClass = objClass.getSuperclass();
                    if (objClass == null) {
                        throw new ReflectException(e);
                    }
                }
            }
        }
    }

    public static FieldAccessor wrap(Object object) {
        return new FieldAccessor(object);
    }

    /**
     * The cast is unchecked, so a wrong T fails only where the caller uses the result. Failures
     * carry the wrapped object's class name as their message.
     */
    public <T> T getFieldValue(String fieldName) throws ReflectException {
        try {
            return (T) findField(fieldName).get(object);
        } catch (Exception e) {
            throw new ReflectException(object.getClass().getName(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FieldAccessor) {
            return object.equals(((FieldAccessor) obj).object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return object.toString();
    }

}
