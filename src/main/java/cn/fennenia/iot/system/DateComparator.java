/*
 * Sorts SecurityMessages in descending order of getDatetime(), because rhs is compared against lhs
 * rather than the other way round.
 */
package cn.fennenia.iot.system;

import cn.fennenia.iot.model.SecurityMessages;

import java.util.Comparator;

/**
 * @ClassName: DateComparator
 * @Description: 报警信息的--时间排序
 * 
 */
public class DateComparator implements Comparator<SecurityMessages> {

    @Override
    public int compare(SecurityMessages lhs, SecurityMessages rhs) {
        return rhs.getDatetime().compareTo(lhs.getDatetime());
    }

}
