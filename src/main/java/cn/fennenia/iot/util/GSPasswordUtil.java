/*
 * Declares an empty utility class with no fields or methods.
 */
package cn.fennenia.iot.util;

public class GSPasswordUtil {

}
