/*
 * Represents one row of a sixteen-column table as mutable column objects (strings, integers, dates
 * and a bit column), and fills those columns from a table cursor's row buffer. unload reads the
 * current cursor row into the columns. The setValue overloads, copy and reset move values between
 * records or clear them, and none of them touch the cursor. getColumns, toString and both
 * string-parsing setValue overloads list the columns in the same order, so a new column must be
 * added to each of them, to both constructors, to reset and to both branches of unload. Records
 * built through getNewInstance also carry the array and index they belong to.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.table.TBLTable;

public class _JWXDITIQBVEY37777AZVHKQJEIIVE763 extends DomainTable
{
  /**
   * Environment given at construction. copy and getNewInstance pass it on to the new record, and
   * setValue(record) replaces it with the source record's environment.
   */
  DomainEnvironment _env;
  /**
   * Cache of the column objects, built on the first getColumns call and returned unchanged after
   * that.
   */
  DomainVariable[] values;

  public DomainString _0_X5x;
  public DomainInteger _1_I2i;
  public DomainInteger _2_I1i;
  public DomainInteger _3_I1i;
  public DomainString _4_X;
  public DomainString _5_X5x;
  public DomainInteger _6_I2i;
  public DomainInteger _7_I2i;
  public DomainInteger _8_I1i;
  public DomainString _9_X2x;
  public DomainInteger _10_I1i;
  public DomainInteger _11_I2i;
  public DomainDate _12_d;
  public DomainDate _13_d;
  public DomainInteger _14_I1i;
  public DomainBit _15_B99b;

  /**
   * Creates a standalone record whose columns all start as fresh, empty column objects.
   */
  public _JWXDITIQBVEY37777AZVHKQJEIIVE763(DomainEnvironment env)
  {
    super();
    _env = env;

    _0_X5x = new DomainString();
    _1_I2i = new DomainInteger();
    _2_I1i = new DomainInteger();
    _3_I1i = new DomainInteger();
    _4_X = new DomainString();
    _5_X5x = new DomainString();
    _6_I2i = new DomainInteger();
    _7_I2i = new DomainInteger();
    _8_I1i = new DomainInteger();
    _9_X2x = new DomainString();
    _10_I1i = new DomainInteger();
    _11_I2i = new DomainInteger();
    _12_d = new DomainDate();
    _13_d = new DomainDate();
    _14_I1i = new DomainInteger();
    _15_B99b = new DomainBit(99);

  }

  /**
   * Creates a record that knows its slot: records is stored as DVArray and index as DVIndex. The
   * columns start fresh, as in the other constructor.
   */
  public _JWXDITIQBVEY37777AZVHKQJEIIVE763(DomainEnvironment env,
      _JWXDITIQBVEY37777AZVHKQJEIIVE763[] records, int index)
  {
    super();
    _env = env;
    DVArray = records;
    DVIndex = index;

    _0_X5x = new DomainString();
    _1_I2i = new DomainInteger();
    _2_I1i = new DomainInteger();
    _3_I1i = new DomainInteger();
    _4_X = new DomainString();
    _5_X5x = new DomainString();
    _6_I2i = new DomainInteger();
    _7_I2i = new DomainInteger();
    _8_I1i = new DomainInteger();
    _9_X2x = new DomainString();
    _10_I1i = new DomainInteger();
    _11_I2i = new DomainInteger();
    _12_d = new DomainDate();
    _13_d = new DomainDate();
    _14_I1i = new DomainInteger();
    _15_B99b = new DomainBit(99);
  }

  @Override
  public void reset()
  {
    _0_X5x.reset();
    _1_I2i.reset();
    _2_I1i.reset();
    _3_I1i.reset();
    _4_X.reset();
    _5_X5x.reset();
    _6_I2i.reset();
    _7_I2i.reset();
    _8_I1i.reset();
    _9_X2x.reset();
    _10_I1i.reset();
    _11_I2i.reset();
    _12_d.reset();
    _13_d.reset();
    _14_I1i.reset();
    _15_B99b.reset();
  }

  @Override
  public String toString()
  {
    StringBuffer b = new StringBuffer().append("{");

    b
        .append("\"")
        .append(_0_X5x.toString())
        .append("\"")
        .append(",");
    b.append(_1_I2i.toString()).append(",");
    b.append(_2_I1i.toString()).append(",");
    b.append(_3_I1i.toString()).append(",");
    b
        .append("\"")
        .append(_4_X.toString())
        .append("\"")
        .append(",");
    b
        .append("\"")
        .append(_5_X5x.toString())
        .append("\"")
        .append(",");
    b.append(_6_I2i.toString()).append(",");
    b.append(_7_I2i.toString()).append(",");
    b.append(_8_I1i.toString()).append(",");
    b
        .append("\"")
        .append(_9_X2x.toString())
        .append("\"")
        .append(",");
    b.append(_10_I1i.toString()).append(",");
    b.append(_11_I2i.toString()).append(",");
    b.append(_12_d.toString()).append(",");
    b.append(_13_d.toString()).append(",");
    b.append(_14_I1i.toString()).append(",");
    b.append(_15_B99b.toString()).append(",");

    // Every column appends a trailing comma, so deleting the last character removes the comma
    // after the bit column before the closing brace is added.
    return b.deleteCharAt(b.length() - 1).append("}").toString();
  }

  /**
   * Copies every column value from record into this record's own column objects, so the two
   * records stay independent afterwards. A null record fails with NullPointerException at the
   * first field access.
   */
  public _JWXDITIQBVEY37777AZVHKQJEIIVE763 setValue(
      _JWXDITIQBVEY37777AZVHKQJEIIVE763 record)
  {
    // The environment reference is shared, not copied.
    _env = record._env;
    _0_X5x.setValue(record._0_X5x);
    _1_I2i.setValue(record._1_I2i);
    _2_I1i.setValue(record._2_I1i);
    _3_I1i.setValue(record._3_I1i);
    _4_X.setValue(record._4_X);
    _5_X5x.setValue(record._5_X5x);
    _6_I2i.setValue(record._6_I2i);
    _7_I2i.setValue(record._7_I2i);
    _8_I1i.setValue(record._8_I1i);
    _9_X2x.setValue(record._9_X2x);
    _10_I1i.setValue(record._10_I1i);
    _11_I2i.setValue(record._11_I2i);
    _12_d.setValue(record._12_d);
    _13_d.setValue(record._13_d);
    _14_I1i.setValue(record._14_I1i);
    _15_B99b.setValue(record._15_B99b);

    return this;
  }

  @Override
  public DomainVariable setValue(DomainVariable e)
  {
    return this.setValue((_JWXDITIQBVEY37777AZVHKQJEIIVE763) e);
  }

  @Override
  public DomainVariable setValue(DomainEnvironment env, String str)
  {
    env
        .setValueFromString(str, new Object[]
            { _0_X5x, _1_I2i, _2_I1i, _3_I1i, _4_X, _5_X5x, _6_I2i, _7_I2i,
                _8_I1i, _9_X2x, _10_I1i, _11_I2i, _12_d, _13_d, _14_I1i,
                _15_B99b });
    return this;
  }

  @Override
  public DomainVariable setValue(DomainEnvironment env, DomainString str)
  {
    env
        .setValueFromString(str, new Object[]
            { _0_X5x, _1_I2i, _2_I1i, _3_I1i, _4_X, _5_X5x, _6_I2i, _7_I2i,
                _8_I1i, _9_X2x, _10_I1i, _11_I2i, _12_d, _13_d, _14_I1i,
                _15_B99b });
    return this;
  }

  @Override
  public DomainVariable copy()
  {
    return new _JWXDITIQBVEY37777AZVHKQJEIIVE763(_env).setValue(this);
  }

  @Override
  public DomainVariable getNewInstance(DomainVariable[] elements, int index)
  {
    return new _JWXDITIQBVEY37777AZVHKQJEIIVE763(_env,
        (_JWXDITIQBVEY37777AZVHKQJEIIVE763[]) elements, index);
  }

  @Override
  public int compareTo(Object o)
  {
    return 0;
  }

  @Override
  public boolean isTrue()
  {
    return super.isTrue();
  }

  @Override
  public DomainVariable[] getColumns()
  {
    if (values == null)
    {
      values = new DomainVariable[16];

      values[0] = _0_X5x;
      values[1] = _1_I2i;
      values[2] = _2_I1i;
      values[3] = _3_I1i;
      values[4] = _4_X;
      values[5] = _5_X5x;
      values[6] = _6_I2i;
      values[7] = _7_I2i;
      values[8] = _8_I1i;
      values[9] = _9_X2x;
      values[10] = _10_I1i;
      values[11] = _11_I2i;
      values[12] = _12_d;
      values[13] = _13_d;
      values[14] = _14_I1i;
      values[15] = _15_B99b;
    }

    return values;
  }

  /**
   * Reads the row at the cursor position into the columns; returns 42 when
   * the cursor is not positioned.
   */
  @Override
  public int unload()
  {
    if (!tblCursor.isPositioned())
      return 42;

    // Counts the columns taken from the cursor's index strings. It starts at 0 on every call.
    int indexCount = 0;
    // Offset into the buffer, which each column advances by its width. From a start of 0, the
    // first string takes bytes 0 to 4, the short takes 5 and 6, and the two single bytes take 7
    // and 8. The second five-byte string then takes 9 to 13, and so on until the bit column at
    // byte 33.
    int rowPtr = tblCursor.getRowPtr();

    // The mapped buffer is read when the cursor has one; otherwise the plain byte array is read
    // with the same layout, so both branches must change together.
    if (tblCursor.getMappedRowBuf() != null)
    {
      DomainByteArrayFileMap mappedRowBuf = tblCursor.getMappedRowBuf();

      // Each string column copies a fixed number of raw bytes, decodes them with the table file's
      // encoding and trims them.
      _0_X5x.setValue(mappedRowBuf, rowPtr, 5);
      _0_X5x.decode(tblCursor.getTable().getFile().getEncoding());
      _0_X5x.trim();
      rowPtr += 5;

      _1_I2i.setValue(TBLTable.getShort(mappedRowBuf, rowPtr));
      rowPtr += 2;

      _2_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
      rowPtr++;
      _3_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
      rowPtr++;
      // This column comes from index string indexCount, not from the row bytes, so rowPtr does
      // not move here. Incrementing indexCount selects the next index string for any later such
      // column.
      _4_X.setValue(tblCursor.getIndexString(indexCount++));
      _4_X.decode(tblCursor.getTable().getFile().getEncoding());
      _4_X.trim();
      _5_X5x.setValue(mappedRowBuf, rowPtr, 5);
      _5_X5x.decode(tblCursor.getTable().getFile().getEncoding());
      _5_X5x.trim();
      rowPtr += 5;

      _6_I2i.setValue(TBLTable.getShort(mappedRowBuf, rowPtr));
      rowPtr += 2;

      _7_I2i.setValue(TBLTable.getShort(mappedRowBuf, rowPtr));
      rowPtr += 2;

      _8_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
      rowPtr++;
      _9_X2x.setValue(mappedRowBuf, rowPtr, 2);
      _9_X2x.decode(tblCursor.getTable().getFile().getEncoding());
      _9_X2x.trim();
      rowPtr += 2;

      _10_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
      rowPtr++;
      _11_I2i.setValue(TBLTable.getShort(mappedRowBuf, rowPtr));
      rowPtr += 2;

      // Each date column is read with getLong, and the offset then moves four bytes past it.
      _12_d.setValue(TBLTable.getLong(mappedRowBuf, rowPtr));
      rowPtr += 4;

      _13_d.setValue(TBLTable.getLong(mappedRowBuf, rowPtr));
      rowPtr += 4;

      _14_I1i.setValue(TBLTable.getByte(mappedRowBuf, rowPtr));
      rowPtr++;
      // The bit column occupies one byte.
      _15_B99b.setValue(mappedRowBuf, rowPtr);
      rowPtr++;
      // After the bit column the offset moves 12 bytes further, so the row spans 46 bytes from its
      // start.
      rowPtr += 12;

    }
    else
    {
      // Uses the same layout as the mapped branch, read from the cursor's in-memory byte array.
      byte[] unmappedRowBuf = tblCursor.getUnmappedRowBuf();

      _0_X5x.setValue(unmappedRowBuf, rowPtr, 5);
      _0_X5x.decode(tblCursor.getTable().getFile().getEncoding());
      _0_X5x.trim();
      rowPtr += 5;

      _1_I2i.setValue(TBLTable.getShort(unmappedRowBuf, rowPtr));
      rowPtr += 2;

      _2_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
      rowPtr++;
      _3_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
      rowPtr++;
      _4_X.setValue(tblCursor.getIndexString(indexCount++));
      _4_X.decode(tblCursor.getTable().getFile().getEncoding());
      _4_X.trim();
      _5_X5x.setValue(unmappedRowBuf, rowPtr, 5);
      _5_X5x.decode(tblCursor.getTable().getFile().getEncoding());
      _5_X5x.trim();
      rowPtr += 5;

      _6_I2i.setValue(TBLTable.getShort(unmappedRowBuf, rowPtr));
      rowPtr += 2;

      _7_I2i.setValue(TBLTable.getShort(unmappedRowBuf, rowPtr));
      rowPtr += 2;

      _8_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
      rowPtr++;
      _9_X2x.setValue(unmappedRowBuf, rowPtr, 2);
      _9_X2x.decode(tblCursor.getTable().getFile().getEncoding());
      _9_X2x.trim();
      rowPtr += 2;

      _10_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
      rowPtr++;
      _11_I2i.setValue(TBLTable.getShort(unmappedRowBuf, rowPtr));
      rowPtr += 2;

      _12_d.setValue(TBLTable.getLong(unmappedRowBuf, rowPtr));
      rowPtr += 4;

      _13_d.setValue(TBLTable.getLong(unmappedRowBuf, rowPtr));
      rowPtr += 4;

      _14_I1i.setValue(TBLTable.getByte(unmappedRowBuf, rowPtr));
      rowPtr++;
      _15_B99b.setValue(unmappedRowBuf, rowPtr);
      rowPtr++;
      rowPtr += 12;

    }

    // Runs only after every column has been read, and is skipped along with the reads when the
    // cursor is not positioned.
    tblCursor.setFieldStatus();

    return 0;
  }

  public int count()
  {
    // With no cursor attached, the record reports zero rows instead of failing.
    if (tblCursor != null)
      return tblCursor.rowCount();
    else
      return 0;
  }

}
