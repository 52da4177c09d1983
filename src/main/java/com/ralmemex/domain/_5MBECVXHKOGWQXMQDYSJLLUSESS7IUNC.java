/*
 * A three-column record variable holding a reference column, a string and an integer. It follows
 * the same pattern as the table row types: standalone or array-bound construction, column-wise
 * copying, parsing through the environment, and a cached column list. It never reads from a file
 * cursor, and it always reports false from isTrue.
 */
package com.ralmemex.domain;

public class _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC extends DomainVariable {

    DomainEnvironment environment;

    /**
     * Filled on the first getColumns call and reused afterwards.
     */
    DomainVariable[] values;

    public DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR _0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN;

    public DomainString _1_X;

    public DomainInteger _2_I;

    public _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(DomainEnvironment environment) {
        this.environment = environment;
        _0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN = new DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR();
        _1_X = new DomainString();
        _2_I = new DomainInteger();
    }

    /**
     * Records the slot index of rows through the inherited DVArray and DVIndex fields.
     */
    public _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(DomainEnvironment environment, _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC[] rows, int index) {
        this.environment = environment;
        this.DVArray = rows;
        this.DVIndex = index;
        _0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN = new DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR();
        _1_X = new DomainString();
        _2_I = new DomainInteger();
    }

    public void reset() {
        _0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.reset();
        _1_X.reset();
        _2_I.reset();
    }

    /**
     * Only the string column is quoted, so the output looks like {ref,"abc",7} with the reference
     * column's own text first.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        buffer.append(_0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.toString()).append(",");
        buffer.append("\"").append(_1_X.toString()).append("\"").append(",");
        buffer.append(_2_I.toString()).append(",");
        return buffer.deleteCharAt(buffer.length() - 1).append("}").toString();
    }

    /**
     * Takes the other variable's environment as well as copying each column's value.
     */
    public _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC setValue(_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC other) {
        this.environment = other.environment;
        _0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.setValue(other._0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN);
        _1_X.setValue(other._1_X);
        _2_I.setValue(other._2_I);
        return this;
    }

    public DomainVariable setValue(DomainVariable variable) {
        return setValue((_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC) variable);
    }

    /**
     * The text fills the reference, string and integer columns in that order.
     */
    public DomainVariable setValue(DomainEnvironment environment, String s) {
        environment.setValueFromString(s, new Object[]{_0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN, _1_X,
                    _2_I
                });
        return this;
    }

    public DomainVariable setValue(DomainEnvironment environment, DomainString string) {
        environment.setValueFromString(string, new Object[]{_0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN, _1_X,
                    _2_I
                });
        return this;
    }

    public DomainVariable copy() {
        return new _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(this.environment).setValue(this);
    }

    public DomainVariable getNewInstance(DomainVariable[] variables, int index) {
        return new _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(this.environment, (_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC[]) variables, index);
    }

    /**
     * Every comparison returns 0, so ordering never separates two values.
     */
    public int compareTo(Object o) {
        return 0;
    }

    /**
     * Always false, whatever the column values are.
     */
    public boolean isTrue() {
        return false;
    }

    /**
     * The order matches toString and the setValue parsers.
     */
    public DomainVariable[] getColumns() {
        if (values == null) {
            values = new DomainVariable[3];
            values[0] = _0_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN;
            values[1] = _1_X;
            values[2] = _2_I;
        }
        return values;
    }

}
