/*
 * Offers a static e(tag, message) call whose body is empty and discards both arguments.
 */
package com.garbemex.ina.utils;

public class DLOG {

    public static void e(String tag, String logString) {
    }
}
