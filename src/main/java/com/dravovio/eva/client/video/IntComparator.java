/*
 * Compares boxed ints by their difference, so a sort with it puts smaller values first.
 */
package com.dravovio.eva.client.video;

import java.util.Comparator;

/**
 * Sorts preview frame rates ascending.
 */
final class IntComparator implements Comparator<Integer> {
    /**
     * The camera argument is neither stored nor read.
     */
    IntComparator(CameraController camera) {
    }

    @Override
    public int compare(Integer lhs, Integer rhs) {
        return lhs - rhs;
    }
}
