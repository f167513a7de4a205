/*
 * Shared string keys: intent extra names and a stored preference key.
 */
package com.elnevel.classes;

public class Constants {
    public static final String LIST_ID = "listId";
    public static final String CALLED_FROM = "calledFrom";
    public static String REG_DEVICE_ID = "RegisteredDeviceId";
}
