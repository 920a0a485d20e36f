/*
 * Stand-in for the support library's ArraySet (support library 26+, which no registry here serves):
 * a java.util set under the support library's name.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * A HashSet here, unlike the support library's array-backed ArraySet.
 */
public class ArraySet<E> extends HashSet<E> {
}
