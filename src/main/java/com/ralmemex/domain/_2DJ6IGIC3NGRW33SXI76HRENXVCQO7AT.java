/*
 * A twelve-column table row type built on DomainTable, holding string, integer and 4-wide bit
 * columns. Rows can be built standalone or bound to a slot in a row array. They can be copied,
 * parsed from text through the environment, and listed via getColumns in a fixed order. That same
 * order is used by toString and setValueFromString. unload fills the columns from the cursor's
 * current row, which has a fixed 22-byte layout read from either a file map or a byte array, while
 * _3_X comes from the cursor's index string instead.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.table.TBLTable;

public class _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT extends DomainTable {

    /**
     * Passed on to copy and getNewInstance. setValue(other) replaces it with the other row's
     * environment.
     */
    DomainEnvironment environment;

    /**
     * Built lazily by getColumns and reused on later calls.
     */
    DomainVariable[] values;

    public DomainString _0_X5x;

    public DomainInteger _1_I1i;

    public DomainInteger _2_I1i;

    public DomainString _3_X;

    public DomainString _4_X2x;

    public DomainInteger _5_I1i;

    public DomainInteger _6_I;

    public DomainInteger _7_I;

    public DomainInteger _8_I1i;

    public DomainInteger _9_I1i;

    public DomainInteger _10_I1i;

    public DomainBit _11_B4b;

    public _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT(DomainEnvironment environment) {
        this.environment = environment;
        _0_X5x = new DomainString();
        _1_I1i = new DomainInteger();
        _2_I1i = new DomainInteger();
        _3_X = new DomainString();
        _4_X2x = new DomainString();
        _5_I1i = new DomainInteger();
        _6_I = new DomainInteger();
        _7_I = new DomainInteger();
        _8_I1i = new DomainInteger();
        _9_I1i = new DomainInteger();
        _10_I1i = new DomainInteger();
        _11_B4b = new DomainBit(4);
    }

    /**
     * Binds the row to position index of rows through the inherited DVArray and DVIndex fields.
     */
    public _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT(DomainEnvironment environment, _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT[] rows, int index) {
        this.environment = environment;
        this.DVArray = rows;
        this.DVIndex = index;
        _0_X5x = new DomainString();
        _1_I1i = new DomainInteger();
        _2_I1i = new DomainInteger();
        _3_X = new DomainString();
        _4_X2x = new DomainString();
        _5_I1i = new DomainInteger();
        _6_I = new DomainInteger();
        _7_I = new DomainInteger();
        _8_I1i = new DomainInteger();
        _9_I1i = new DomainInteger();
        _10_I1i = new DomainInteger();
        _11_B4b = new DomainBit(4);
    }

    public void reset() {
        _0_X5x.reset();
        _1_I1i.reset();
        _2_I1i.reset();
        _3_X.reset();
        _4_X2x.reset();
        _5_I1i.reset();
        _6_I.reset();
        _7_I.reset();
        _8_I1i.reset();
        _9_I1i.reset();
        _10_I1i.reset();
        _11_B4b.reset();
    }

    /**
     * String columns are quoted and the others are written bare. The trailing comma is deleted
     * before "}" is added, giving for example {"ab",1,2,"k","x",0,5,6,0,0,0,b}.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        buffer.append("\"").append(_0_X5x.toString()).append("\"").append(",");
        buffer.append(_1_I1i.toString()).append(",");
        buffer.append(_2_I1i.toString()).append(",");
        buffer.append("\"").append(_3_X.toString()).append("\"").append(",");
        buffer.append("\"").append(_4_X2x.toString()).append("\"").append(",");
        buffer.append(_5_I1i.toString()).append(",");
        buffer.append(_6_I.toString()).append(",");
        buffer.append(_7_I.toString()).append(",");
        buffer.append(_8_I1i.toString()).append(",");
        buffer.append(_9_I1i.toString()).append(",");
        buffer.append(_10_I1i.toString()).append(",");
        buffer.append(_11_B4b.toString()).append(",");
        return buffer.deleteCharAt(buffer.length() - 1).append("}").toString();
    }

    /**
     * Copies column by column through each column's own setValue and returns this, which lets
     * copy() chain it.
     */
    public _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT setValue(_2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT other) {
        this.environment = other.environment;
        _0_X5x.setValue(other._0_X5x);
        _1_I1i.setValue(other._1_I1i);
        _2_I1i.setValue(other._2_I1i);
        _3_X.setValue(other._3_X);
        _4_X2x.setValue(other._4_X2x);
        _5_I1i.setValue(other._5_I1i);
        _6_I.setValue(other._6_I);
        _7_I.setValue(other._7_I);
        _8_I1i.setValue(other._8_I1i);
        _9_I1i.setValue(other._9_I1i);
        _10_I1i.setValue(other._10_I1i);
        _11_B4b.setValue(other._11_B4b);
        return this;
    }

    public DomainVariable setValue(DomainVariable variable) {
        // A variable of another class throws ClassCastException here.
        return setValue((_2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT) variable);
    }

    /**
     * Values are assigned to the twelve columns in declared order. The environment parameter does
     * the parsing and the environment field is left unchanged.
     */
    public DomainVariable setValue(DomainEnvironment environment, String s) {
        environment.setValueFromString(s, new Object[]{_0_X5x, _1_I1i,
                    _2_I1i, _3_X, _4_X2x, _5_I1i, _6_I, _7_I, _8_I1i,
                    _9_I1i, _10_I1i, _11_B4b
                });
        return this;
    }

    public DomainVariable setValue(DomainEnvironment environment, DomainString string) {
        environment.setValueFromString(string, new Object[]{_0_X5x, _1_I1i,
                    _2_I1i, _3_X, _4_X2x, _5_I1i, _6_I, _7_I, _8_I1i,
                    _9_I1i, _10_I1i, _11_B4b
                });
        return this;
    }

    public DomainVariable copy() {
        return new _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT(this.environment).setValue(this);
    }

    public DomainVariable getNewInstance(DomainVariable[] variables, int index) {
        return new _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT(this.environment, (_2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT[]) variables, index);
    }

    /**
     * Always returning 0 makes every row compare equal to any object.
     */
    public int compareTo(Object o) {
        return 0;
    }

    public boolean isTrue() {
        return super.isTrue();
    }

    /**
     * The order matches toString and setValueFromString, so index 3 is always _3_X.
     */
    public DomainVariable[] getColumns() {
        if (values == null) {
            values = new DomainVariable[12];
            values[0] = _0_X5x;
            values[1] = _1_I1i;
            values[2] = _2_I1i;
            values[3] = _3_X;
            values[4] = _4_X2x;
            values[5] = _5_I1i;
            values[6] = _6_I;
            values[7] = _7_I;
            values[8] = _8_I1i;
            values[9] = _9_I1i;
            values[10] = _10_I1i;
            values[11] = _11_B4b;
        }
        return values;
    }

    public int unload() {
        // Returns 42 without touching any column when the cursor has no current row.
        if (!tblCursor.isPositioned()) {
            return 42;
        }
        // _3_X is not stored in the row bytes; it comes from the cursor's index strings, counted
        // from 0.
        int indexCount = 0;
        // From rowPtr the layout is: _0_X5x at 0–4, _1_I1i at 5, _2_I1i at 6, _4_X2x at 7–8,
        // _5_I1i at 9, _6_I at 10–13, _7_I at 14–17, _8_I1i at 18, _9_I1i at 19, _10_I1i at 20 and
        // _11_B4b at 21, for 22 bytes in all.
        int rowPtr = tblCursor.getRowPtr();
        // Both branches read the same layout. One reads a mapped file buffer and the other a plain
        // byte array.
        if (tblCursor.getMappedRowBuf() != null) {
            DomainByteArrayFileMap mappedRowBuf = tblCursor.getMappedRowBuf();
 
            // The five bytes are decoded in the table file's encoding and then trimmed.
            _0_X5x.setValue(mappedRowBuf, rowPtr, 5);
            _0_X5x.decode(tblCursor.getTable().getFile().getEncoding());
            _0_X5x.trim();
            rowPtr += 5;

            _1_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
            rowPtr += 1;

            _2_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
            rowPtr += 1;

            // rowPtr does not advance here because this value is not taken from the row buffer.
            _3_X.setValue(tblCursor.getIndexString(indexCount++));
            _3_X.decode(tblCursor.getTable().getFile().getEncoding());
            _3_X.trim();

            _4_X2x.setValue(mappedRowBuf, rowPtr, 2);
            _4_X2x.decode(tblCursor.getTable().getFile().getEncoding());
            _4_X2x.trim();
            rowPtr += 2;

            _5_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
            rowPtr += 1;

            // The pointer advances 4 bytes after each of these two reads.
            _6_I.setValue(TBLTable.getLong(mappedRowBuf, rowPtr));
            rowPtr += 4;

            _7_I.setValue(TBLTable.getLong(mappedRowBuf, rowPtr));
            rowPtr += 4;

            _8_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
            rowPtr += 1;

            _9_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
            rowPtr += 1;

            _10_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
            rowPtr += 1;

            // The 4-wide bit column is taken from a single byte.
            _11_B4b.setValue(mappedRowBuf, rowPtr);
            rowPtr += 1;
        } else {
            byte[] unmappedRowBuf = tblCursor.getUnmappedRowBuf();
 
            _0_X5x.setValue(unmappedRowBuf, rowPtr, 5);
            _0_X5x.decode(tblCursor.getTable().getFile().getEncoding());
            _0_X5x.trim();
            rowPtr += 5;

            _1_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
            rowPtr += 1;

            _2_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
            rowPtr += 1;

            _3_X.setValue(tblCursor.getIndexString(indexCount++));
            _3_X.decode(tblCursor.getTable().getFile().getEncoding());
            _3_X.trim();

            _4_X2x.setValue(unmappedRowBuf, rowPtr, 2);
            _4_X2x.decode(tblCursor.getTable().getFile().getEncoding());
            _4_X2x.trim();
            rowPtr += 2;

            _5_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
            rowPtr += 1;

            _6_I.setValue(TBLTable.getLong(unmappedRowBuf, rowPtr));
            rowPtr += 4;

            _7_I.setValue(TBLTable.getLong(unmappedRowBuf, rowPtr));
            rowPtr += 4;

            _8_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
            rowPtr += 1;

            _9_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
            rowPtr += 1;

            _10_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
            rowPtr += 1;

            _11_B4b.setValue(unmappedRowBuf, rowPtr);
            rowPtr += 1;
        }
        // Runs only after every column has been loaded; the row then reports success with 0.
        tblCursor.setFieldStatus();
        return 0;
    }

    /**
     * Returns 0 when no cursor is attached and the cursor's row count otherwise.
     */
    public int count() {
        if (tblCursor != null) {
            return tblCursor.rowCount();
        } else {
            return 0;
        }
    }

}
