/*
 * Static string helpers that treat null like the empty string.
 */
package com.dalrevio.moneydroid.util;

/**
 * strings utilities Class 
 */
public class Str {

    public static boolean isEmpty(String item){
        return item == null || item.equals("");
    }

    public static String truncate(String item, String append){
        if ( isEmpty(item) || isEmpty(append) ) {
            return "";
        }
        // For "a.b.c" and "." the last dot is at 3, giving "a.b"; no marker returns item
        // unchanged.
        int markerPos = item.lastIndexOf(append);
        if (markerPos < 0) {
            return item;
        }
        return item.substring(0, markerPos);
    }

    private Str() {
        throw new AssertionError();
    }
} // endof class
