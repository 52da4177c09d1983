/*
 * Views a 4096-byte table page held either in a plain byte array or in a DomainByteArrayFileMap,
 * and every accessor checks mappedBuffer first and otherwise uses unmappedBuffer. assignParts
 * turns a base offset into the absolute positions of the 16-byte header fields and of the body
 * after them. The header fields are the length, row-data space, string space, record count with a
 * branch bit, forward page and lower page. All getters and setters reach the buffer through those
 * positions, using TBLTable's short and long helpers. A TBLPageCtl built on first use holds the
 * page's block offset and flags, while mru and lru refer to other pages.
 */
package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainByteArrayFileMap;

import java.util.Arrays;


public final class TBLPage
{
  public static final int HEADER_SIZE    =  16;
  public static final int PAGE_SIZE  = 4096;
  public static final int FIRST_RECORD = HEADER_SIZE;
  /**
   * 4096 - 16 = 4080 bytes follow the header.
   */
  public static final int DATA_SIZE = (PAGE_SIZE - HEADER_SIZE);
  int offset;
  byte[] unmappedBuffer;
  DomainByteArrayFileMap mappedBuffer;
  TBLPageCtl pageCtl;
  /**
   * The fields from pagelen through body hold buffer positions, not values; the values themselves
   * live in the buffer.
   */
  int pagelen;
  int recspace;
  int strspace;
  int numrecs;
  int forwardpage;
  int lowerpage;
  int body;
  TBLPage mru;
  TBLPage lru;

  /**
   * Places the header at position 0, clears all 4096 bytes and stores 4096 as the length.
   */
  public TBLPage() {
	 unmappedBuffer = new byte[TBLPage.PAGE_SIZE];
	 assignParts(unmappedBuffer, 0);
	 mru = lru =  null;
	 initPage();
  }

  /**
   * Neither branch calls initPage, so the length field is not written here.
   */
  public TBLPage(boolean mapped) {
	  if (mapped) {
		  mappedBuffer = new DomainByteArrayFileMap(PAGE_SIZE);
		  assignParts(mappedBuffer, 0);
	  }
	  else {
		  unmappedBuffer = new byte[TBLPage.PAGE_SIZE];
		  assignParts(unmappedBuffer, 0);
	  }
  }


  /**
   * Uses the given buffer itself rather than a copy, with the header at position 0.
   */
  public TBLPage(byte[] buffer, int index) {
	  unmappedBuffer = buffer;
	  assignParts(unmappedBuffer, 0);
  }

  public TBLPage(DomainByteArrayFileMap buffer, int index) {
	  mappedBuffer = buffer;
	  assignParts(mappedBuffer, 0);
  }

  /**
   * Example: offset 100 gives pagelen 100, recspace 102, strspace 104, numrecs 106 (two bytes
   * each), forwardpage 108, lowerpage 112 (four bytes each) and body 116, so 16 bytes in total.
   */
  public void assignParts(DomainByteArrayFileMap buffer, int offset) {
		this.mappedBuffer = buffer;
		this.offset = offset;
		pagelen = offset; 
		recspace = pagelen + 2;
		strspace = recspace + 2;
		numrecs = strspace + 2;
		forwardpage =  numrecs + 2;
		lowerpage = forwardpage + 4;
		body = lowerpage + 4;
   }

  /**
   * Only unmappedBuffer is replaced here, and accessors still prefer mappedBuffer whenever it is
   * non-null.
   */
  public void assignParts(byte[] buffer, int offset) {
		this.unmappedBuffer = buffer;
		this.offset = offset;
		pagelen = offset; 
		recspace = pagelen + 2;
		strspace = recspace + 2;
		numrecs = strspace + 2;
		forwardpage =  numrecs + 2;
		lowerpage = forwardpage + 4;
		body = lowerpage + 4;
  }
  /**
   * Moves the header to a new offset in whichever buffer the page already uses.
   */
  public void assignParts(int offset) {
	  if (mappedBuffer != null)
		  assignParts(this.mappedBuffer, offset);
	  else
		  assignParts(this.unmappedBuffer, offset);
  }

  public void initPage() {
	  initPage(PAGE_SIZE);
  }

  /**
   * Clears the first dataSize bytes of the page and stores that size as the page length.
   */
  public void initPage(int dataSize) {
	  // Example: initPage() clears positions offset to offset+4095 and writes 4096 as a short.
	  if (mappedBuffer != null) {
		  DomainByteArrayFileMap.fill(mappedBuffer, offset, offset + dataSize, (byte)0);
		  TBLTable.putShort(mappedBuffer, pagelen, (short)dataSize);
	  }
	  else {
		  Arrays.fill(this.unmappedBuffer, offset, offset + dataSize, (byte)0);
		  TBLTable.putShort(unmappedBuffer, pagelen, (short)dataSize);
		} }

  public int getFirstRecord() {
	  return FIRST_RECORD;
  }

  /**
   * Copies exactly HEADER_SIZE bytes from newHeader at index over this page's header and leaves
   * the body as it is.
   */
  public void changeHeader(DomainByteArrayFileMap newHeader, int index) {
	  if (mappedBuffer != null)
		  DomainByteArrayFileMap.arraycopy(newHeader, index, mappedBuffer, offset, HEADER_SIZE);
	  else
		  DomainByteArrayFileMap.arraycopy(newHeader, index, unmappedBuffer, offset, HEADER_SIZE);
  }

  public void changeHeader(byte[] newHeader, int index) {
	  if (mappedBuffer != null)
		  DomainByteArrayFileMap.arraycopy(newHeader, index, mappedBuffer, offset, HEADER_SIZE);
	  else
		  System.arraycopy(newHeader, index, unmappedBuffer, offset, HEADER_SIZE);
  }


  /**
   * The control part is created once and kept, with the lru/mru links the page has at that time.
   */
  public TBLPageCtl getControlPart() {
	  if (this.pageCtl == null) {
		if (mappedBuffer != null)
			this.pageCtl = new TBLPageCtl(mappedBuffer, offset, pagelen); 
		else
			this.pageCtl = new TBLPageCtl(unmappedBuffer, offset, pagelen); 
			// These lines run for both buffer kinds and replace the link pages built by the
			// TBLPageCtl constructor with this page's own lru and mru, which may be null.
			this.pageCtl.lruPtr = this.lru;
			this.pageCtl.mruPtr = this.mru;
		}
	  return this.pageCtl;
  }

  /**
   * Tests bit 0x80 of the byte at numrecs, while setRecords writes the branch flag as bit 0x8000
   * of the short there.
   */
  public boolean isBranch() {
	  if (mappedBuffer != null)
	  	return (( mappedBuffer.getByte(numrecs) & 0x80) != 0);
	  else
		  return (( unmappedBuffer[numrecs] & 0x80) != 0);
  }

	
  public boolean isLeaf() {
	  if (mappedBuffer != null)
		  return ((mappedBuffer.getByte(numrecs) & 0x80) == 0);
	  else
		  return ((unmappedBuffer[numrecs] & 0x80) == 0);
  }

  /**
   * Masks off the branch bit: a stored 0x8005 gives 5 records.
   */
  public int getPageRecords() {
	  if (mappedBuffer != null)
		  return ( TBLTable.getShort(mappedBuffer, numrecs) & 0x7FFF);
	  else
		  return (TBLTable.getShort(unmappedBuffer, numrecs)  & 0x7FFF);
  }

  public int getPageSize() {
	  if (mappedBuffer != null)  
		  return (TBLTable.getShort(mappedBuffer, pagelen));
	  else
		  return (TBLTable.getShort(unmappedBuffer, pagelen));
  }

  public int getPageRowData() {
	  if (mappedBuffer !=  null)
		  return (TBLTable.getShort(mappedBuffer, recspace));
	  else
		  return (TBLTable.getShort(unmappedBuffer, recspace));
  }

  public int getPageStrings() {
	  if (mappedBuffer != null)
		  return (TBLTable.getShort(this.mappedBuffer, strspace));
	  else
		  return (TBLTable.getShort(this.unmappedBuffer, strspace));
  }

  /**
   * The four-byte forward field is read through getLong and narrowed to int.
   */
  public int getPageForward() {
	  if (mappedBuffer != null)
		  return (int) TBLTable.getLong(this.mappedBuffer, forwardpage);
	  else
		  return (int) TBLTable.getLong(this.unmappedBuffer, forwardpage);
  }
	
  public int getPageLower() {
	  if (mappedBuffer != null)
		  return (int) TBLTable.getLong(this.mappedBuffer, this.lowerpage);
	  else
		  return (int) TBLTable.getLong(this.unmappedBuffer, this.lowerpage);
  }
	

  /**
   * The offset is counted from body, so getBodyLong(0) reads the first body bytes.
   */
  public int getBodyLong(int offset) {
	  if (mappedBuffer != null)
		  return (int)TBLTable.getLong(this.mappedBuffer, body + offset);
	  else
		  return (int)TBLTable.getLong(this.unmappedBuffer, body + offset);
  }
	
  /**
   * Creates the control part first if it does not exist yet.
   */
  public int getBlockOffset() {
	  TBLPageCtl ctl = this.getControlPart();
	  return ctl.blkOffset;
  }
	
  public void setBlockOffset(int offset) {
	  TBLPageCtl ctl = this.getControlPart();
	  ctl.blkOffset = offset;
  }
  public void modifiedPage() {
	  TBLPageCtl ctl = this.getControlPart();
	  // mark the page as modified
	  ctl.blkFlags |= 1;
  }
	
  public void setPageLen(int len) {
	  if (mappedBuffer != null)
		 TBLTable.putShort(this.mappedBuffer, pagelen,(short)len);
	  else
		 TBLTable.putShort(this.unmappedBuffer, pagelen,(short)len);
  }
	
  /**
   * Example: setRecords(5, false) stores 0x8005 and setRecords(5, true) stores 5, so the record
   * count must stay below 0x8000 to keep clear of the flag.
   */
  public void setRecords( int records, boolean isLeaf) {
	  if (mappedBuffer != null)
		  TBLTable.putShort( this.mappedBuffer, numrecs, (short)(records | (isLeaf? 0 : 0x8000)));
	  else
		  TBLTable.putShort( this.unmappedBuffer, numrecs, (short)(records | (isLeaf? 0 : 0x8000)));
  }
	
  public void setRowData( int len) {
	  if (mappedBuffer != null)
		  TBLTable.putShort( this.mappedBuffer, recspace,(short)len);
	  else
		  TBLTable.putShort( this.unmappedBuffer, recspace,(short)len);
  }
	
  public void setStrings( int strCount) {
	  if (mappedBuffer != null)
		  TBLTable.putShort( this.mappedBuffer, strspace,(short)strCount);
	  else
		  TBLTable.putShort( this.unmappedBuffer, strspace, (short)strCount);
	}
	
  public void setForward(int forward) {
	  if (mappedBuffer != null)
		  TBLTable.putLong( this.mappedBuffer, forwardpage, forward);
	  else
		  TBLTable.putLong( this.unmappedBuffer, forwardpage, forward);
	  }
	
  public void setLower(int lower) {
	  if (mappedBuffer != null)
	      TBLTable.putLong( mappedBuffer, lowerpage, lower);
	  else
	      TBLTable.putLong( unmappedBuffer, lowerpage, lower);
   }
	
  /**
   * Copies to the start of the body; the overloads with toOffset place the bytes relative to body
   * instead.
   */
  public void setBodyBytes( DomainByteArrayFileMap from, int offset, int len) {
	  if (mappedBuffer != null)
		  DomainByteArrayFileMap.arraycopy(from, offset, mappedBuffer, body, len);
	  else
		  DomainByteArrayFileMap.arraycopy(from, offset, unmappedBuffer, body, len);
  }

  public void setBodyBytes( byte[] from, int offset, int len) {
	  if (mappedBuffer != null)
		  DomainByteArrayFileMap.arraycopy(from, offset, mappedBuffer, body, len);
	  else
		  System.arraycopy(from, offset, unmappedBuffer, body, len);
  }

  public void setBodyBytes( DomainByteArrayFileMap from, int offset, int toOffset,  int len) {
	  if (mappedBuffer != null)
		  DomainByteArrayFileMap.arraycopy(from, offset, mappedBuffer, body + toOffset, len);
	  else
		  DomainByteArrayFileMap.arraycopy(from, offset, unmappedBuffer, body + toOffset, len);
  }

  public void setBodyBytes( byte[] from, int offset, int toOffset,  int len) {
	  if (mappedBuffer != null)
		  DomainByteArrayFileMap.arraycopy(from, offset, mappedBuffer, body + toOffset, len);
	  else
		  System.arraycopy(from, offset, unmappedBuffer, body + toOffset, len);
  }

  public void setBodyLong(int toOffset,  int value) {
	  if (mappedBuffer != null)
		  TBLTable.putLong(this.mappedBuffer, body + toOffset, (value));
	  else
		  TBLTable.putLong(this.unmappedBuffer, body + toOffset, (value));
  }

  /**
   * Clears len bytes of the body from offset on.
   */
  public void zeroBodyMemory(int offset, int len) {
	  if (mappedBuffer != null)
		  DomainByteArrayFileMap.fill(this.mappedBuffer, body+offset, body + offset + len, (byte)0);
	  else
		  Arrays.fill(this.unmappedBuffer, body+offset, body + offset + len, (byte)0);
  }

}
