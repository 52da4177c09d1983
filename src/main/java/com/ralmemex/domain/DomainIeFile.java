package com.ralmemex.domain;

import com.ralmemex.domain.db.DBControl;

/**
 * The interface file of an input or output cursor. Compile skeleton until issue 5.
 */
public class DomainIeFile {

    private DBControl dbControl;
    private int mode;

    public DomainIeFile(DBControl dbControl, int mode) {
        this.dbControl = dbControl;
        this.mode = mode;
    }

    public int open(String rcPath, boolean b) {
        throw new UnsupportedOperationException("issue 5");
    }
}
