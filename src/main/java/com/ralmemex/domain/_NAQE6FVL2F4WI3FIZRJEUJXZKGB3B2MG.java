/*
 * Holds one eleven-column record in memory: four reference columns, then five integer columns and
 * two date columns. Two of the reference columns point at records of this same type and two point
 * at another type. It has no cursor and no unload, so values arrive only through the setValue
 * overloads and copy, and reset clears them. getColumns, toString and both string-parsing setValue
 * overloads list the columns in one order, which must stay the same in each of them and in both
 * constructors when a column is added.
 */
package com.ralmemex.domain;

public class _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG extends DomainVariable
{
  /**
   * Environment given at construction and passed on by copy and getNewInstance. setValue(record)
   * replaces it with the source record's environment.
   */
  DomainEnvironment _env;
  /**
   * Cache of the eleven column objects, filled on the first getColumns call.
   */
  DomainVariable[] values;

  public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG _0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S;
  public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG _1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S;
  public DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR _2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN;
  public DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR _3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN;
  public DomainInteger _4_I;
  public DomainInteger _5_I;
  public DomainInteger _6_I;
  public DomainInteger _7_I;
  public DomainInteger _8_I;
  public DomainDate _9_d;
  public DomainDate _10_d;

  /**
   * Creates a standalone record with fresh, empty column objects, including fresh reference
   * holders.
   */
  public _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(DomainEnvironment env)
  {
    super();
    _env = env;

    _0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S = new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG();
    _1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S = new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG();
    _2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN = new DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR();
    _3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN = new DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR();
    _4_I = new DomainInteger();
    _5_I = new DomainInteger();
    _6_I = new DomainInteger();
    _7_I = new DomainInteger();
    _8_I = new DomainInteger();
    _9_d = new DomainDate();
    _10_d = new DomainDate();

  }

  /**
   * Works like the first constructor, but also stores records as DVArray and index as DVIndex so
   * the record knows its position in that array.
   */
  public _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(DomainEnvironment env,
      _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[] records, int index)
  {
    super();
    _env = env;
    DVArray = records;
    DVIndex = index;

    _0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S = new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG();
    _1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S = new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG();
    _2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN = new DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR();
    _3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN = new DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR();
    _4_I = new DomainInteger();
    _5_I = new DomainInteger();
    _6_I = new DomainInteger();
    _7_I = new DomainInteger();
    _8_I = new DomainInteger();
    _9_d = new DomainDate();
    _10_d = new DomainDate();
  }

  @Override
  public void reset()
  {
    _0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S.reset();
    _1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S.reset();
    _2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.reset();
    _3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.reset();
    _4_I.reset();
    _5_I.reset();
    _6_I.reset();
    _7_I.reset();
    _8_I.reset();
    _9_d.reset();
    _10_d.reset();
  }

  @Override
  public String toString()
  {
    StringBuffer b = new StringBuffer().append("{");

    b.append(_0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S.toString()).append(",");
    b.append(_1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S.toString()).append(",");
    b.append(_2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.toString()).append(",");
    b.append(_3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.toString()).append(",");
    b.append(_4_I.toString()).append(",");
    b.append(_5_I.toString()).append(",");
    b.append(_6_I.toString()).append(",");
    b.append(_7_I.toString()).append(",");
    b.append(_8_I.toString()).append(",");
    b.append(_9_d.toString()).append(",");
    b.append(_10_d.toString()).append(",");

    return b.deleteCharAt(b.length() - 1).append("}").toString();
  }

  public _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG setValue(
      _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG record)
  {
    // The environment is shared by reference. Each column value, the four references included, is
    // copied into this record's own column objects.
    _env = record._env;
    _0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S.setValue(record._0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S);
    _1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S.setValue(record._1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S);
    _2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.setValue(record._2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN);
    _3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN.setValue(record._3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN);
    _4_I.setValue(record._4_I);
    _5_I.setValue(record._5_I);
    _6_I.setValue(record._6_I);
    _7_I.setValue(record._7_I);
    _8_I.setValue(record._8_I);
    _9_d.setValue(record._9_d);
    _10_d.setValue(record._10_d);

    return this;
  }

  @Override
  public DomainVariable setValue(DomainVariable e)
  {
    return this.setValue((_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG) e);
  }

  @Override
  public DomainVariable setValue(DomainEnvironment env, String str)
  {
    env
        .setValueFromString(str, new Object[]
            { _0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S,
                _1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S,
                _2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN,
                _3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN, _4_I, _5_I, _6_I, _7_I,
                _8_I, _9_d, _10_d });
    return this;
  }

  @Override
  public DomainVariable setValue(DomainEnvironment env, DomainString str)
  {
    env
        .setValueFromString(str, new Object[]
            { _0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S,
                _1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S,
                _2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN,
                _3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN, _4_I, _5_I, _6_I, _7_I,
                _8_I, _9_d, _10_d });
    return this;
  }

  @Override
  public DomainVariable copy()
  {
    return new _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(_env).setValue(this);
  }

  @Override
  public DomainVariable getNewInstance(DomainVariable[] elements, int index)
  {
    return new _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(_env,
        (_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[]) elements, index);
  }

  @Override
  public int compareTo(Object o)
  {
    return 0;
  }

  @Override
  public boolean isTrue()
  {
    return false;
  }

  @Override
  public DomainVariable[] getColumns()
  {
    if (values == null)
    {
      values = new DomainVariable[11];

      values[0] = _0_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S;
      values[1] = _1_LXHCEVX4VWFAYPHDSZ3VYCXFDFHUVE6S;
      values[2] = _2_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN;
      values[3] = _3_M4YXRLYIRTDRAIIPUVFMERDRQJE3FOYN;
      values[4] = _4_I;
      values[5] = _5_I;
      values[6] = _6_I;
      values[7] = _7_I;
      values[8] = _8_I;
      values[9] = _9_d;
      values[10] = _10_d;
    }

    return values;
  }
}
