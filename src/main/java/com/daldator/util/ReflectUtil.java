package com.daldator.util;

import java.lang.reflect.Field;

/**
 * Reflection helpers for fields and their accessors.
 */
public class ReflectUtil {

  /**
   * "get" followed by the capitalised field name, e.g. getMyBoolean for myBoolean.
   */
  public static String getGetterMethodName(Field field) {
    // Always uses the "get" prefix, boolean fields included.
    return "get" + capitalize(field.getName());
  }

  /**
   * "set" followed by the capitalised field name.
   */
  public static String getSetterMethodName(Field field) {
    return "set" + capitalize(field.getName());
  }

  static String capitalize(String name) {
    return Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  /**
   * Returns the accessible field declared by the class or one of its superclasses, or null.
   */
  public static Field getField(Class<?> clazz, String fieldName) {
    // The nearest declaration wins, so a subclass field shadows a superclass field of the same
    // name. Interfaces are not searched.
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  /**
   * Returns the value of the field, or null for a null instance.
   */
  public static Object getFieldValue(Object instance, Field field) {
    if (instance == null) {
      return null;
    }
    try {
      // Made accessible on each call, since the field may not come from getField.
      field.setAccessible(true);
      return field.get(instance);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Sets the field; a value of the wrong type or an inaccessible field throws
   * IllegalArgumentException.
   */
  public static void setFieldValue(Object instance, Field field, Object value) {
    try {
      field.setAccessible(true);
      // Field.set throws IllegalArgumentException for a wrong type, and for a null value in a
      // primitive field.
      field.set(instance, value);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
