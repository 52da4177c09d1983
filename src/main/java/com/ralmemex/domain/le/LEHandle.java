package com.ralmemex.domain.le;

import com.ralmemex.domain.ec.EcQuark;

/**
 * Writes the control database (the linked, read-only form) of a table file. Compile skeleton
 * until issue 8.
 */
public final class LEHandle {

    private LEHandle() {
    }

    public static int convertTblToCtl(String tbl, String ctl, EcQuark quarks) {
        throw new UnsupportedOperationException("issue 8");
    }
}
