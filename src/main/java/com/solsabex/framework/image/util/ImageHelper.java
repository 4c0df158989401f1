/*
 * A utility class in the image util package with no members.
 */
package com.solsabex.framework.image.util;

public class ImageHelper {
}
