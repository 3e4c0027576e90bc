/*
 * Stores a single int, hasmove, as a LitePal DataSupport row with plain accessors.
 */
package cn.fennenia.iot.model;

import org.litepal.crud.DataSupport;

public class Sign extends DataSupport {

    private int hasmove;

    public int getHasmove() {
        return hasmove;
    }

    public void setHasmove(int hasmove) {
        this.hasmove = hasmove;
    }
}
