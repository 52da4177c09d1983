/*
 * Keeps control state for one TBLPage: its block offset, lru/mru page links, a flag word and
 * refIndex. Bit 1 of blkFlags marks the page modified and bit 2 holds it. TBLPage.getControlPart
 * creates one per page and then replaces the links set here with the page's own.
 */
package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainByteArrayFileMap;


public final class TBLPageCtl  {


  int   blkOffset;
  TBLPage lruPtr;
  TBLPage mruPtr;
  int blkFlags;
  int refIndex;

  public TBLPageCtl(DomainByteArrayFileMap buffer, int offset, int pageLen) {
    if (buffer != null) {
      this.blkOffset = offset;
      this.lruPtr    = new TBLPage(buffer, pageLen + 4);
      this.mruPtr    = new TBLPage(buffer, pageLen + 18);
    }
    }

  public TBLPageCtl(byte[] buffer, int offset, int pageLen) {
    if (buffer != null) {
      this.blkOffset = offset;
      this.lruPtr    = new TBLPage(buffer, pageLen + 4);
      this.mruPtr    = new TBLPage(buffer, pageLen + 18);
    }
    }


  // flag bit 1: page modified
  public boolean isDirty() {
    return ((blkFlags & 1) == 1);
  }

  public void setDirty(boolean dirty) {
    if (dirty)
      blkFlags |= 1;
    else 
      blkFlags  &= ~1;
  }
  
  // flag bit 2: page on hold
  public boolean isOnHold() {
    return ((blkFlags & 2) == 2);
  }

  public void holdPage() {
    blkFlags |= 2;
  } 
   
  public void releasePage() {
    // Clears only the hold bit and leaves the modified bit as it is.
    blkFlags &= ~2;
  }
  
}
