package com.ralmemex.domain;

/**
 * Implement a bit string object as one dimensional byte array.
 * Bit string objects hold a sequential number of on/off information.
 *
 */
public class DomainBitString {
  
  /** number of bits held by this object */
  private int num_bits;
  /** number of bytes to be used */
  private int num_bytes;
  /** byte array holding on/off information */
  private byte [] bits;
  
  /** Bytewise mask to extract logical bit settings. */
  public final static int [] mask= {128,64,32,16,8,4,2,1};
  /** Bytewise mask to reset logical bit settings. */
  public final static int [] unmask ={127,191,223,239,247,251,253,254};
  
  /** Constructor for bit string objects.
   * Memory (a byte array) will be allocated.
   * @param nb number of logical bits this object will hold. Internally 
   * the number of bits is rounded up to whole bytes. */
  public DomainBitString(int nb)
  {
    num_bits = nb;
    // Rounds up to whole bytes, e.g. 10 bits need 2 bytes.
    num_bytes= num_bits/8;
    if (num_bits % 8 != 0) num_bytes++;
    bits = new byte [num_bytes];
    java.util.Arrays.fill(bits,(byte) 0); 
  }
  
  /** Special constructor for an object which already resides in a byte array. 
   * Data will be copied. 
   * @param inb for this constructor a byte array.
   * @param off offset in the source byte array.
   * @param len number of bytes used 
   * */
  public DomainBitString(byte [] inb, int off, int len)
  {   
     this.num_bytes= len;
     // The bit count is a full 8 per byte, so no partial last byte is possible here.
     this.num_bits = len * 8;
     
     this.bits= new byte [len];
     System.arraycopy(inb,off,this.bits,0,len);
  }  
  
  
  
  /** The length of the bit string in bytes.
   * @return amount of storage allocated in bytes. */ 
  public int length()
  {
    return num_bytes;  
  }
  
/** Test whether a bit is set.
 * @param bit bit offset to be tested.
 * @return true if bit set and bit not out of range, else false. */
  
  public boolean on(int bit)
  { 
    // Out-of-range bits read as clear instead of throwing.
    if (bit < 0 || bit >= num_bits) return false;
            
      int bix=  bit / 8;
      // Bit 0 is the top bit of byte 0, matching mask[0] of 128.
      int boff= bit % 8; 
      int btest=bits[bix] & 0xff;
      if ((btest & mask[boff]) !=0)  return true;
     else return false; 
  }
     /** Test whether a bit is reset.
      * @param bit bit offset to be tested.
      * @return true if bit not set or bit out of range, else false. */
  public boolean off(int bit)
  {
       if (bit < 0 || bit >= num_bits) return true;
            
      int bix=  bit / 8;
      int boff= bit % 8; 
      int btest=bits[bix] & 0xff;
      if ((btest & mask[boff]) !=0)  return false;
      else return true; 
       
  }
  
              
/** Get setting of logical bit.
 * @param bit bit offset to be tested.
 * @return 1 if set, 0 if not set or out of range. */
  public int bit(int bit)
  {
     if (bit < 0 || bit >= num_bits) return 0; 
       
      int bix=  bit / 8;
      int boff= bit % 8; 
      int btest=bits[bix] & 0xff;
      if ((btest & mask[boff]) !=0)  return 1;
      else return 0; 
       
  }
   
  /** Set a logical bit in object.
   * @param bit offset of bit to be set.*/
  
  public void set(int bit)
  {  if (bit < 0 || bit >= num_bits) return;
    
     int bix=bit/8;
     int boff= bit % 8;
     // Masking with 0xff makes the byte 0 to 255 before the mask is applied, and the cast back
     // keeps the low 8 bits.
     int btest=bits[bix] &0xff;
     btest |=mask[boff];
     bits[bix] = (byte) btest;
    
  }
  
   /** Set all logical bits in object. */
  
  public void setAll()
  {  java.util.Arrays.fill(bits,(byte) 0xFF); 
     // The padding bits past num_bits in the last byte stay clear.
     if (num_bits % 8 != 0) bits[num_bytes-1] = (byte) (0xFF << (8 - num_bits % 8));
  }
  
     /** Clear a logical bit in object.
   * @param bit offset of bit to be cleared.*/
  
  public void clear(int bit)
  {  if (bit < 0 || bit >= num_bits) return;
    
     int bix=bit/8;
     int boff= bit % 8;
     int btest=bits[bix] & 0xff;
     btest &=unmask[boff];
     bits[bix] = (byte) btest;
  }
   /** Clear all logical bits in object. */
  
  public void clearAll() 
  {  java.util.Arrays.fill(bits,(byte) 0x00); 
  }
/** Test whether at least one bit is set in object.
   * @return true is one or more bit is set.*/
  
  public boolean any()
  {
     for (int i=0; i < num_bytes;i++)
       if (bits[i] != 0) return true;
         
        return false;
     
  }
 /** Test whether an argument bit string and This have a bit in common.    
   * @param other to be compared.
   * @return false if length of objects unequal. */
  
  public boolean any(DomainBitString other)
  {  if (num_bits != other.num_bits) return false; 
     int b1,b2;
     for (int i=0; i < num_bytes;i++)
     { b1= bits[i] & 0xff; 
       b2= other.bits[i] & 0xff;
       if ((b1 & b2) != 0) return true;
     }  
    return false;
  }
  /** Set this bit string to the bitwise AND of the two argument bit strings.
   * Bytes beyond the shorter operand are cleared. */
  
  public void setAndOf(DomainBitString first, DomainBitString second)
  {
    // Works over the shortest of the three byte counts, then zero-fills the rest of this string.
    int lim=num_bytes;
    if (first.num_bytes < lim) lim=first.num_bytes;
    if (second.num_bytes < lim) lim=second.num_bytes;
    int i=0;
     int ai,bi; 
    for (; i<lim; i++)
     {  ai=first.bits[i] &0xff;
        bi=second.bits[i]&0xff;
        bits[i]= (byte) (ai & bi); 
      
     }
     for (;i < this.num_bytes; )
       bits[i++]=0; 
    
  
  }
  
/** Get this bit string as a string of '0' and '1' characters.
   */
 public String toString()
  { StringBuffer sb= new StringBuffer(num_bits);
    for (int off=0; off<num_bits;off++)
    { int bix=  off / 8;
      int boff= off % 8;
      int btest=bits[bix] & 0xff;
      if ((btest & mask[boff]) !=0)  sb.append('1'); 
      else sb.append('0');
    }
    return sb.toString();   
  }
 
}
