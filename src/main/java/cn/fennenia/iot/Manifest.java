/*
 * Holds a custom permission name as a string constant that code can reference.
 */
package cn.fennenia.iot;

public final class Manifest {

    public static final class permission {

        public static final String iot = "getui.permission.GetuiService.cn.gsss.iot";

    }
}
