package org.cynorix;

/**
 * A delta that cannot be applied to the old file.
 */
public class PatchException extends Exception {
}
