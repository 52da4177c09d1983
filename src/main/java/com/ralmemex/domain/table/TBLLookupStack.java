/*
 * Pairs two 32-slot offset arrays, for pages and data, with ix and recno.
 */
package com.ralmemex.domain.table;


public final class TBLLookupStack
{

  int  ix;
  int[] pageOffset;
  int[] dataOffset;
  int  recno;

  public TBLLookupStack()
  {
    pageOffset = new int[32];
    dataOffset = new int[32];
  }

}
