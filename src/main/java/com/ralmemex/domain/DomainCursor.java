package com.ralmemex.domain;

import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBLHandle;

/**
 * A cursor over a database handle or an interface file. Compile skeleton until issue 5.
 */
public final class DomainCursor extends DomainVariable {

    private DBControl dbControl;

    public DomainCursor(DBControl dbControl) {
        this.dbControl = dbControl;
    }

    public void setIEFile(DomainIeFile f) {
        throw new UnsupportedOperationException("issue 5");
    }

    public DomainIeFile getIeFile() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void setDBLHandle(DBLHandle h) {
        throw new UnsupportedOperationException("issue 5");
    }

    public DBLHandle getDBLHandle() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int loadOpen(String section, boolean reopen) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void reset() {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean isTrue() {
        throw new UnsupportedOperationException("issue 5");
    }

    public int compareTo(Object o) {
        throw new UnsupportedOperationException("issue 5");
    }

    public DomainVariable copy() {
        throw new UnsupportedOperationException("issue 5");
    }

    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        throw new UnsupportedOperationException("issue 5");
    }

    public DomainVariable setValue(DomainVariable v) {
        throw new UnsupportedOperationException("issue 5");
    }

    public DomainVariable setValue(DomainEnvironment env, String s) {
        throw new UnsupportedOperationException("issue 5");
    }

    public DomainVariable setValue(DomainEnvironment env, DomainString s) {
        throw new UnsupportedOperationException("issue 5");
    }
}
