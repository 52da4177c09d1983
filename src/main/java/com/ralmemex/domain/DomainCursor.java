package com.ralmemex.domain;

import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBLHandle;

/**
 * A cursor of a run: a load cursor over a database handle (DBLHandle), or an input or output
 * cursor over an interface file (DomainIeFile). Cursors have no order and no text form: compareTo
 * tells only whether two cursors share their handle and file, and setting one from text empties
 * it.
 */
public final class DomainCursor extends DomainVariable {

    private DBControl dbControl;
    private DBLHandle dblHandle;
    private DomainIeFile ieFile;

    public DomainCursor(DBControl dbControl) {
        // Only this constructor sets the database that loadOpen opens on.
        this.dbControl = dbControl;
    }

    public DomainCursor(DomainCursor[] array, int index) {
        this.DVArray = array;
        this.DVIndex = index;
    }

    public void setIEFile(DomainIeFile f) {
        ieFile = f;
    }

    public DomainIeFile getIeFile() {
        return ieFile;
    }

    public void setDBLHandle(DBLHandle h) {
        dblHandle = h;
    }

    public DBLHandle getDBLHandle() {
        return dblHandle;
    }

    /**
     * Opens a load handle on the cursor's database, as DomainEnvironment.getLoadCursor does.
     * @param section the resource section whose shared files are opened, or null for none
     * @return the status of DBLHandle.openLoad
     */
    public int loadOpen(String section, boolean reopen) {
        // Any handle this cursor held before is replaced here, not reused.
        setDBLHandle(new DBLHandle(dbControl));
        return getDBLHandle().openLoad(section, reopen);
    }

    public void reset() {
        // This only drops the references. After it the cursor is false.
        dblHandle = null;
        ieFile = null;
    }

    public boolean isTrue() {
        return dblHandle != null || ieFile != null;
    }

    public int compareTo(Object o) {
        DomainCursor c = (DomainCursor) o;
        // The result is never negative: 1 only says "not the same", so it cannot be used to sort
        // cursors.
        return c.dblHandle == dblHandle && c.ieFile == ieFile ? 0 : 1;
    }

    public DomainVariable copy() {
        // The copy shares the handle and the file with this cursor, not copies of them.
        return new DomainCursor(dbControl).setValue(this);
    }

    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        return new DomainCursor((DomainCursor[]) array, index);
    }

    public DomainVariable setValue(DomainVariable v) {
        DomainCursor c = (DomainCursor) v;
        dbControl = c.dbControl;
        dblHandle = c.dblHandle;
        ieFile = c.ieFile;
        return this;
    }

    public DomainVariable setValue(DomainEnvironment env, String s) {
        // Cursors have no text form, so any text, even null, just empties the cursor.
        reset();
        return this;
    }

    public DomainVariable setValue(DomainEnvironment env, DomainString s) {
        reset();
        return this;
    }
}
