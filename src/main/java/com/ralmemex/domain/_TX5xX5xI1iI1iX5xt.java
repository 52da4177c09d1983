/*
 * Maps one fixed-width table record onto three text fields and two integer fields, and writes them
 * back out as text. unload starts at the cursor's row pointer and reads either the mapped buffer
 * or, when there is none, the cursor's byte array. Each string field is decoded with the table
 * file's encoding and trimmed. reset, toString, getColumns and the string-based setValue methods
 * share the record's field order, so a layout change has to be made in each of them. copy and
 * getNewInstance give new rows this row's environment.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.table.TBLTable;

/**
 * <p>
 * Row of two 5-character strings, two single-byte integers and a 5-character string.
 * </p>
 * 
 */
public class _TX5xX5xI1iI1iX5xt extends DomainTable {
	/**
	 * Passed to copies and replaced by the typed setValue, so rows end up sharing one environment
	 * object.
	 */
	DomainEnvironment _env;
/**
 * Cached column list.
 */
	DomainVariable[] values;
/**
 * Field variables.
 */
	public DomainString _0_X5x;
	public DomainString _1_X5x;
	public DomainInteger _2_I1i;
	public DomainInteger _3_I1i;
	public DomainString _4_X5x;
/**
 * Class constructor.
 */
	public _TX5xX5xI1iI1iX5xt(DomainEnvironment $_env) {
		super();
		_env = $_env;
		_0_X5x = new DomainString();
		_1_X5x = new DomainString();
		_2_I1i = new DomainInteger();
		_3_I1i = new DomainInteger();
		_4_X5x = new DomainString();
	}
	/**
	 * Ties the new row to an array slot through the inherited DVArray and DVIndex fields.
	 */
	public _TX5xX5xI1iI1iX5xt(DomainEnvironment $_env, _TX5xX5xI1iI1iX5xt[] array, int index) {
		super();
		_env = $_env;
		DVArray = array;
		DVIndex = index;
		_0_X5x = new DomainString();
		_1_X5x = new DomainString();
		_2_I1i = new DomainInteger();
		_3_I1i = new DomainInteger();
		_4_X5x = new DomainString();
	}
/**
 * {@inheritDoc}
 */
	@Override
	public void reset() {
		_0_X5x.reset();
		_1_X5x.reset();
		_2_I1i.reset();
		_3_I1i.reset();
		_4_X5x.reset();
	}
/**
 * {@inheritDoc}
 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer().append("{");
		buf.append("\"").append(_0_X5x.toString()).append("\"").append(",");
		buf.append("\"").append(_1_X5x.toString()).append("\"").append(",");
		buf.append(_2_I1i.toString()).append(",");
		buf.append(_3_I1i.toString()).append(",");
		// The last string is quoted like the first two. The comma after it is removed next, so the
		// result looks like {"a","b",1,2,"c"}.
		buf.append("\"").append(_4_X5x.toString()).append("\"").append(",");
		buf = buf.deleteCharAt(buf.length()-1);
		buf = buf.append("}");
		return buf.toString();
	}
	/**
	 * Writes into this row's existing field objects, which keeps any cached column array pointing
	 * at them; returns this for copy.
	 */
	public _TX5xX5xI1iI1iX5xt setValue(_TX5xX5xI1iI1iX5xt value) {
		_env = value._env;
		_0_X5x.setValue(value._0_X5x);
		_1_X5x.setValue(value._1_X5x);
		_2_I1i.setValue(value._2_I1i);
		_3_I1i.setValue(value._3_I1i);
		_4_X5x.setValue(value._4_X5x);
		return this;
	}
	@Override
	public DomainVariable setValue(DomainVariable value) {
		// Throws a ClassCastException when given a row of another class.
		return setValue((_TX5xX5xI1iI1iX5xt) value);
	}
	@Override
	public DomainVariable setValue(DomainEnvironment env, String value) {
		// Field order here matches getColumns and the record layout.
		env.setValueFromString(value, new Object[] {_0_X5x, _1_X5x, _2_I1i, _3_I1i, _4_X5x});
		return this;
	}
	@Override
	public DomainVariable setValue(DomainEnvironment env, DomainString value) {
		env.setValueFromString(value, new Object[] {_0_X5x, _1_X5x, _2_I1i, _3_I1i, _4_X5x});
		return this;
	}
	@Override
	public DomainVariable copy() {
		// The copy carries this row's environment and values, but it is not placed in any array
		// slot.
		return new _TX5xX5xI1iI1iX5xt(_env).setValue(this);
	}
	@Override
	public DomainVariable getNewInstance(DomainVariable[] array, int index) {
		// The array passed in must be an array of this class, or the cast throws.
		return new _TX5xX5xI1iI1iX5xt(
			_env
			, (_TX5xX5xI1iI1iX5xt[]) array, index
		);
	}
	@Override
	public int compareTo(Object value) {
		return 0;
	}
	@Override
	public boolean isTrue() {
		return super.isTrue();
	}
    @Override
    public DomainVariable[] getColumns() {
    	// Built on the first call and then reused; writing through it changes this row's fields.
    	if(values==null) {
    		values = new DomainVariable[5];
    		values[0] = _0_X5x;
    		values[1] = _1_X5x;
    		values[2] = _2_I1i;
    		values[3] = _3_I1i;
    		values[4] = _4_X5x;
    	}
        return values;
    }
    @Override
    public int unload() {
    	// tblCursor must be set before this call. An unpositioned cursor gives 42 and no reads; a
    	// full read gives 0.
    	if(!tblCursor.isPositioned()) return 42;
    	int recordPtr = tblCursor.getRowPtr();
	    if(tblCursor.getMappedRowBuf() != null) {
	    	DomainByteArrayFileMap io = tblCursor.getMappedRowBuf();
	    	// From row pointer p the fields sit at p..p+4, p+5..p+9, p+10, p+11 and p+12..p+16,
	    	// making 17 bytes per record.
	    	_0_X5x.setValue(io, recordPtr, 5);
	    	_0_X5x.decode(tblCursor.getTable().getFile().getEncoding());
	    	_0_X5x.trim();
	    	recordPtr += 5;
	    	_1_X5x.setValue(io, recordPtr, 5);
	    	_1_X5x.decode(tblCursor.getTable().getFile().getEncoding());
	    	_1_X5x.trim();
	    	recordPtr += 5;
	    	_2_I1i.setValue(TBLTable.getByte(io, recordPtr));
	    	recordPtr += 1;
	    	_3_I1i.setValue(TBLTable.getByte(io, recordPtr));
	    	recordPtr += 1;
	    	_4_X5x.setValue(io, recordPtr, 5);
	    	_4_X5x.decode(tblCursor.getTable().getFile().getEncoding());
	    	_4_X5x.trim();
	    	recordPtr += 5;
	    } else {
	    	// Same 17-byte layout, taken from the cursor's byte array.
	    	byte[] buf = tblCursor.getUnmappedRowBuf();
	    	_0_X5x.setValue(buf, recordPtr, 5);
	    	_0_X5x.decode(tblCursor.getTable().getFile().getEncoding());
	    	_0_X5x.trim();
	    	recordPtr += 5;
	    	_1_X5x.setValue(buf, recordPtr, 5);
	    	_1_X5x.decode(tblCursor.getTable().getFile().getEncoding());
	    	_1_X5x.trim();
	    	recordPtr += 5;
	    	_2_I1i.setValue(TBLTable.getByte(buf, recordPtr));
	    	recordPtr += 1;
	    	_3_I1i.setValue(TBLTable.getByte(buf, recordPtr));
	    	recordPtr += 1;
	    	_4_X5x.setValue(buf, recordPtr, 5);
	    	_4_X5x.decode(tblCursor.getTable().getFile().getEncoding());
	    	_4_X5x.trim();
	    	recordPtr += 5;
	    }
    	// Called once every field has been set.
    	tblCursor.setFieldStatus();
    	return 0;
    }
    /**
     * Get the number of records.
     */
    public int count() {
    	// With no cursor attached the count is 0.
    	if(tblCursor!=null) {
    		return tblCursor.rowCount();
    	}
    	return 0;
    }
}
