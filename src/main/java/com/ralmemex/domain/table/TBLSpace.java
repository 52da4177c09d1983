/*
 * Holds an int offset and a TBLPage together in public, mutable fields.
 */
package com.ralmemex.domain.table;

public class TBLSpace {
    public int offset;
    public TBLPage page;

    public TBLSpace(int offset, TBLPage page) {
        this.offset = offset;
        this.page = page;
    }
}
