package com.ralmemex.domain;

import com.ralmemex.domain.table.TBLCursor;

/**
 * Base of the generated table rows: a row reads its columns from the row the table cursor stands
 * on (unload), and count() gives the rows of the cursor's table.
 */
public abstract class DomainTable extends DomainVariable {

    protected TBLCursor tblCursor;

    public TBLCursor getTblCursor() {
        return tblCursor;
    }

    public void setTblCursor(TBLCursor cursor) {
        tblCursor = cursor;
    }

    /**
     * @return true when the row has a table cursor that holds a row buffer
     */
    public boolean isTrue() {
        // A row without a cursor is false, so callers need no null test before isTrue.
        return tblCursor != null && tblCursor.isTrue();
    }

    /**
     * Reads the columns from the row the cursor stands on.
     *
     * @return 0, or 42 when the cursor is not positioned on a row
     */
    public abstract int unload();
}
