/*
 * Holds one row as six column variables: a reference, string, integer, two strings and a bit
 * value. Each constructor allocates all six fresh, and reset, toString, both setValue overloads
 * that parse a string, and getColumns visit them in the same fixed order. Adding a column
 * therefore means updating every one of these lists together. setValue(from) copies into the
 * existing column objects rather than replacing them, so the array cached by getColumns keeps
 * pointing at live columns. copy and getNewInstance pass the stored environment on to new rows.
 */
package com.ralmemex.domain;

/**
 * This class represents a row.
 *
 * A row is composed of several columns.
 */
public class _YI7KOT2CZZRIVFYC57G434UE6J34RWUS extends DomainVariable
{
    /**
     * Set by both constructors and overwritten by setValue(from), so a copied row takes the
     * source's environment.
     */
    DomainEnvironment _env;
    
    /** The reference to a row. */
    public com.ralmemex.domain.DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW _0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P;
    
    /* columns */
    public DomainString _1_X;
    public DomainInteger _2_I;
    public DomainString _3_X;
    public DomainString _4_X;
    /* 7-bit column */
    public DomainBit _5_B7b;

    
    public _YI7KOT2CZZRIVFYC57G434UE6J34RWUS (DomainEnvironment env)
    {
        _env = env;

        _0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P = new com.ralmemex.domain.DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW();
        _1_X = new DomainString();
        _2_I = new DomainInteger();
        _3_X = new DomainString();
        _4_X = new DomainString();
        _5_B7b = new DomainBit(7);
    }

    /**
     * Used by getNewInstance to build an element of a row array; it records the array and this
     * row's slot in DVArray and DVIndex.
     */
    public _YI7KOT2CZZRIVFYC57G434UE6J34RWUS (DomainEnvironment env, _YI7KOT2CZZRIVFYC57G434UE6J34RWUS[] array, int idx)
    {
        _env = env;
        DVArray = array;
        DVIndex = idx;

        _0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P = new com.ralmemex.domain.DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW();
        _1_X = new DomainString();
        _2_I = new DomainInteger();
        _3_X = new DomainString();
        _4_X = new DomainString();
        _5_B7b = new DomainBit(7);
    }

    /** Reset all instance variables of this object to
      * the initial values
      */    
    public void reset ()
    {
        _0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P.reset();
        _1_X.reset();
        _2_I.reset();
        _3_X.reset();
        _4_X.reset();
        _5_B7b.reset();
    }

    /** Display the instance variables contained in this object
      */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("{");
        sb.append(_0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P.toString());sb.append(",");
        // String columns are wrapped in double quotes; the reference, integer and bit columns are
        // appended bare.
        sb.append("\"").append(_1_X.toString()).append("\"");sb.append(",");
        sb.append(_2_I.toString());sb.append(",");
        sb.append("\"").append(_3_X.toString()).append("\"");sb.append(",");
        sb.append("\"").append(_4_X.toString()).append("\"");sb.append(",");
        sb.append(_5_B7b.toString());sb.append(",");
        // Every column appends a trailing comma, so the last one is removed before the closing
        // brace, giving six comma-separated values.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("}");
        
        return sb.toString();
    }

    public _YI7KOT2CZZRIVFYC57G434UE6J34RWUS setValue (_YI7KOT2CZZRIVFYC57G434UE6J34RWUS from)
    {
        this._env = from._env;
        // Each column copies its value in place, leaving the field objects, and any array from
        // getColumns that holds them, unchanged.
        this._0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P.setValue(from._0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P);
        this._1_X.setValue(from._1_X);
        this._2_I.setValue(from._2_I);
        this._3_X.setValue(from._3_X);
        this._4_X.setValue(from._4_X);
        this._5_B7b.setValue(from._5_B7b);
        return this;
    }

    public DomainVariable setValue (DomainVariable from)
    {
        // The cast throws ClassCastException when from is any other DomainVariable type.
        return setValue((_YI7KOT2CZZRIVFYC57G434UE6J34RWUS)from);
    }

    public DomainVariable setValue (DomainEnvironment env, String fs)
    {
        // The array lists the columns in the same order as getColumns and toString.
        env.setValueFromString(fs, new Object[] {_0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P, _1_X, _2_I, _3_X, _4_X, _5_B7b});   
        return this;
    }

    public DomainVariable setValue (DomainEnvironment env, DomainString fs)
    {
        env.setValueFromString(fs, new Object[] {_0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P, _1_X, _2_I, _3_X, _4_X, _5_B7b});   
        return this;
    }

    public DomainVariable copy()
    {
        return new _YI7KOT2CZZRIVFYC57G434UE6J34RWUS(_env).setValue(this);
    }

    public boolean isTrue()
    {
        // A row never counts as true, whatever its column values.
        return false;
    }

    public int compareTo(Object obj)
    {
        // Every comparison reports equality, so ordering rows has no effect.
        return 0;
    }

    public DomainVariable getNewInstance (DomainVariable[] array, int idx)
    {
        return new _YI7KOT2CZZRIVFYC57G434UE6J34RWUS(_env, (_YI7KOT2CZZRIVFYC57G434UE6J34RWUS[])array, idx);
    }

    public DomainVariable[] getColumns()
    {
        // The array is built on the first call only; later calls return the same instance.
        if (values == null) {
            values = new DomainVariable[6];
            values[0] = _0_YPOMMPF4DG7W5JTIAHFGBZSJYRIRRZ7P;
            values[1] = _1_X;
            values[2] = _2_I;
            values[3] = _3_X;
            values[4] = _4_X;
            values[5] = _5_B7b;
        }
        return values;
    }
    
    DomainVariable[] values;
}
