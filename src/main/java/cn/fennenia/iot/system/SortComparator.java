/*
 * Orders IotDevice objects by ascending getType(), returning 0 for equal types so a stable sort
 * keeps their existing order.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.xmpp.IotDevice;

import java.util.Comparator;

public class SortComparator implements Comparator<IotDevice> {

    @Override
    public int compare(IotDevice o1, IotDevice o2) {
        if (o1.getType() > o2.getType())
            return 1;
        else if (o1.getType() < o2.getType())
            return -1;
        else return 0;
    }
}
