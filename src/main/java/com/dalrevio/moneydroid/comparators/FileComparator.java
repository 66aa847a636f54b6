/*
 * Supplies comparators for ordering files: one by name ignoring case, and two that only separate
 * directories from plain files.
 */
package com.dalrevio.moneydroid.comparators;

import java.io.File;
import java.util.Comparator;

public class FileComparator {

    public static final Comparator<File> NAME_COMPARATOR_RISE = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    /**
     * A directory against a file gives 1, so in an ascending sort directories land after files.
     * Two directories, or two files, give 0, which leaves their order to a stable sort or to a
     * further comparator such as the name one.
     */
    public static final Comparator<File> DIR_COMPARATOR_FALL = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            int result = 0;
            if (lhs.isDirectory()) {
                result = rhs.isDirectory() ? 0 : 1;
            } else if (rhs.isDirectory()) {
                result = -1;
            }

            return result;
        }
    };

    /**
     * Mirrors the falling comparator: a directory against a file gives -1, so directories come
     * before files, and equal kinds still tie at 0.
     */
    public static final Comparator<File> DIR_COMPARATOR_RISE = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            int result = 0;
            if (lhs.isDirectory()) {
                result = rhs.isDirectory() ? 0 : -1;
            } else if (rhs.isDirectory()) {
                result = 1;
            }

            return result;
        }
    };
}
