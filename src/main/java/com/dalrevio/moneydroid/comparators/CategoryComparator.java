/*
 * Supplies stateless comparators for sorting categories, either by name ignoring case or by
 * accumulated amount, largest first or smallest first.
 */
package com.dalrevio.moneydroid.comparators;

import com.dalrevio.moneydroid.beans.MDCategory;

import java.util.Comparator;

public class CategoryComparator {

    public static final Comparator<MDCategory> NAME_COMPARATOR = new Comparator<MDCategory>() {
        @Override
        public int compare(MDCategory lhs, MDCategory rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    public static final Comparator<MDCategory> AMOUNT_FALL_COMPARATOR = new Comparator<MDCategory>() {
        @Override
        public int compare(MDCategory lhs, MDCategory rhs) {
            long lhsAmount = lhs.getAmount();
            long rhsAmount = rhs.getAmount();
            // Compares instead of subtracting, so extreme long values cannot overflow. For
            // example, amounts 500 and 200 give -1, which sorts 500 first.
            return lhsAmount < rhsAmount ? 1 : (lhsAmount > rhsAmount ? -1 : 0);
        }
    };

    public static final Comparator<MDCategory> AMOUNT_RISE_COMPARATOR = new Comparator<MDCategory>() {
        @Override
        public int compare(MDCategory lhs, MDCategory rhs) {
            long lhsAmount = lhs.getAmount();
            long rhsAmount = rhs.getAmount();
            // The same test with the results swapped, so the smallest amount sorts first; 200
            // against 500 gives -1.
            return lhsAmount < rhsAmount ? -1 : (lhsAmount > rhsAmount ? 1 : 0);
        }
    };

}
