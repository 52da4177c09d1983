package com.ralmemex.domain;

/**
 * 
 * Implement a bit type.
 * A bit object keeps the boolean values it holds in a one dimensional array of int values.
 * All bit operation routines are 32bit based. 
 *
 */

public final class DomainBit extends DomainVariable
{
   /**
    * Logical bit count; the array may hold more bits than this, and the unused low bits of the
    * last word are padding.
    */
   private int num_bits;
   private int num_segments;

/** Get index of first bit which is ONE.
 * @param bit a bit object.
 * @return integer index value, or -1 if no bit is ONE. */
 
   public static int bitSwitch (DomainBit bit)
   {  int index=0;
      int off=0;
      int mask=Integer.MIN_VALUE;
      for (int i=0;i < bit.num_bits;i++)
      { if (mask==0)
        {  mask=Integer.MIN_VALUE;
           off++;
         }
      
        if ((bit.b[off] & mask) != 0) return index;
             
        index++;
        mask >>>=1;
      }  
    return -1;
   }
   
   
/** Word length constant */
  private final static int DMN_BIT_LENGTH = 32;

/** Array of words holding the bit information of a bit type. */  
   public  int [] b;
 
   
   /** Zero argument constructor. Creates a one integer bit index object. */
   public DomainBit()
   {
      num_bits=0;
      num_segments=0;
      // Even an empty object keeps one word, so b[0] is always addressable.
      b = new int[1];   
   }
                
  /** Constructor accepting the number of bits to be held. An integer array is
    * created for this purpose; all bits start as ZERO. 
    * @param nb number of bits to be held by this object. */
                
   public DomainBit (int nb)
   {
      num_bits= nb;
      // Rounds up to whole 32-bit words, e.g. 40 bits gives 1 word plus 1 for the remainder, 2
      // words.
      num_segments= num_bits / DMN_BIT_LENGTH;
      if (num_bits % DMN_BIT_LENGTH != 0) num_segments++; 
      // Zero bits still allocates one word so indexing b[0] never fails.
      b= new int [num_segments != 0 ? num_segments : 1];
   }
 
   /** Constructor accepting the number of bits and a previous setup integer
    * array. The contents of the array are copied.
    * @param nb number of logical bits to be held by this object.
    * @param in integral array holding the bit value */
                
      public DomainBit (int nb, int [] in)
      {
         // Word count comes from the array length, not from nb, so the two need not agree; an
         // empty array leaves num_segments at zero.
         num_segments = in.length;
         num_bits = nb;
         b= new int [num_segments != 0 ? num_segments : 1];
         System.arraycopy(in,0,b,0,num_segments);
      }
                
   /** Copy constructor. Construct a new bit object with the same bit setting
    * as the source.
    * @param db bit object to be copied. */
             
      
      public DomainBit (DomainBit db)
      {
         num_bits = db.num_bits;
         num_segments = db.num_segments;
         b = new int[num_segments != 0 ? num_segments : 1];
         System.arraycopy(db.b,0,b,0,num_segments);
      }
                   
      /** Constructor of a bit object to be used as an entry in an array of bit objects.
       * @param nb number of logical bits to be placed int bit object
       * @param array array of bit objects this object belongs to
       * @param index array index of bit object in its array */
                
      public DomainBit (int nb, DomainBit [] array, int index)
      {
         DVArray = array;
         DVIndex = index;
         num_bits = nb;
         num_segments = num_bits / DMN_BIT_LENGTH;
         if (num_bits % DMN_BIT_LENGTH != 0) num_segments++; 
         b = new int[num_segments != 0 ? num_segments : 1];
      }
             
      /** Construct a bit object depending on a character input string.
       * Entry characters in the string object should be "0" or "1"; only "1" sets a bit.
       * @param s String object in bit string format */
                
   
      public DomainBit (String s)
      {
   
         // Delegates to the DomainString constructor, which fills the bits from the characters.
         this(new DomainString(s));
      }
             
      public DomainBit (DomainString s)
       {
          this(s.count);
          setValue(s);
       }
                
             
   /** Get number of logical bits in this object. */             
      public int getNumBits ()
      {
         return num_bits;              
      }     
      
      public DomainVariable copy()
      {
      	return new DomainBit(this);
      }

 /** Function for comparison purposes. Returns a value less the 0, 
  * equal zero or greater the zero, depending on a comparison of two
  *  bit objects.
  *  @param anotherBit object to be compared. 
  */
      
      public int compareTo(DomainBit anotherBit)
      {
      	// Compares word by word as unsigned ints, so the first differing bit decides: 1000 is
      	// greater than 0100.
      	for (int i = 0; i < num_segments; i++)
        { 
           int c = Integer.compareUnsigned(b[i], anotherBit.b[i]);
           if (c != 0) return c < 0 ? -1 : 1;
        }
               
      	return 0;
      	
      }
     
  /** Function for comparison purposes. Returns a value less the 0,
   * equal zero or greater the zero, depending on a comparison of two
   * bit objects.
   *  @param o object of type DomainBit to be compared. 
   */
      public int compareTo(Object o)
      {
      	return compareTo((DomainBit)o);
      	
      }
              
      
              
/** Get this object in a character string format.
   * @return String object containing only the characters "0" and "1". */
   
   public String toString ()
   {
      // Characters follow the same most-significant-first order as bitSwitch, one per logical bit.
      DomainString s= new DomainString(num_bits);
      int off=0;
      int mask=Integer.MIN_VALUE;
      for (int i=0;i<num_bits;i++)
      { if (mask==0)
         {  mask=Integer.MIN_VALUE;
            off++;
         }
      
         s.append((b[off] & mask) != 0 ? '1' : '0');
         mask >>>=1;
      }  
         
      return s.toString();
   }
              
   /** Set a bit object from an integer array.
    * @param in integer array to be copied in.
    * @return bit object containing result. */
                       
   public DomainBit setValue (int [] in)
   { 
      // A null or empty source leaves the bits untouched; a shorter source zero-fills the
      // remaining words.
      if (in !=null && in.length>0)
      for (int i=0;i<num_segments;i++)
         if (i < in.length) b[i]= in[i];
         else b[i]= 0;
      return this;
   }
                 
           
   /** Set a different bit object into this one.
   * This is a copy operation not only a pointer assignment.
    * @param in source bit object to be copied. 
    * @return bit object containing result of operation. */
   
   
   public DomainBit setValue (DomainBit in)
   {
      return this.setValue(in.b);
   }
              
             
 /** Write the bits of this object in internal format into a byte array at a given offset.
 * @param buffer destination byte array.
 * @param index of first byte to be written.
 */ 
    public void getValue (byte [] buffer, int index)
   {
     int bitwords=0;
     // Writes only as many bytes as the logical bits need, e.g. 12 bits give 2 bytes, taken from
     // the high end of each word first.
     int bytes=num_bits / 8;
     if (num_bits % 8 != 0) bytes++;
    
        while (bitwords < num_segments)
        { 
          // Widening to long lets the shift by 24 pick the top byte without the sign leaking into
          // the masked result.
          long bt=b[bitwords++];
          for (int i=3; i>=0; i--)
          {  if (bytes <= 0) break;
             long aByte=((bt >> (i*8)) & 0xFF);
             buffer[index++]=(byte) aByte;
             bytes--;
          }
          
          
        }
        
    }      
             
             
   /** Set variable value from byte array from a given offset. The byte array can be as 
   * long as desired.
   * @param buffer to use as input
   * @param index of first byte to be used.
   * @return object containing operation result
   */
                
   public DomainVariable setValue (byte [] buffer, int index)
      {
         int bitwords=0;
         
         // Reads big-endian bytes into each word, stopping when the rounded-up byte count is used
         // up; the remaining low bytes of the last word stay zero.
         int bytes=num_bits / 8;
         
         if (num_bits % 8 != 0) bytes++;
    
        while (bitwords<num_segments)
        { 
          long bt=0;
          for (int i=3; i>=0; i--)
          {   if (bytes <= 0) break;
              // Masking with 0xFF makes the value 0 to 255, so the negation tests below never
              // fire.
              long aByte=(0xFF & buffer[index++]);
             
              if (aByte < 0) aByte=-aByte;
              bt |= (aByte << (i*8));    
              if (bt < 0) bt=-bt;  
              bytes--;   
          }
         
          // Narrowing to int keeps the low 32 bits, so a top byte of 0x80 or more gives a negative
          // word.
          b[bitwords++]= (int) bt;
        }
         
         return this;
      }
       
      public DomainVariable setValue (DomainByteArrayFileMap buffer, int index)
      {
         int bitwords=0;
         int bytes=num_bits / 8;
         
         if (num_bits % 8 != 0) bytes++;
         while (bitwords<num_segments)
        { 
          long bt=0;
          for (int i=3; i>=0; i--)
          {   if (bytes <= 0) break;
              // Same byte layout as the array version, read through the file map instead.
              long aByte=(0xFF & buffer.getByte(index++));
             
              if (aByte < 0) aByte=-aByte;
              bt |= (aByte << (i*8));    
              if (bt < 0) bt=-bt;  
              bytes--;   
          }
         
          b[bitwords++]= (int) bt;
        }
         
         return this;
      }
      /**
       * Fills from the top bit of each word; characters past len count as '0', so a short input
       * clears the remaining bits, and extra characters beyond num_bits are ignored.
       */
      private DomainVariable setValue (char [] buffer, int index, int len)
      {
         int width=num_bits;
         
         for (int i=0;i<num_segments;i++)
         {  long mask=0x80000000L;
            
            for (int j=0; j<DMN_BIT_LENGTH && width > 0; j++,width--)
            {  if (index < len && buffer[index] == '1') b[i] |= mask;
               else b[i] &= ~mask;
            
               mask >>>= 1;
               if (index < len) index++;
            }
         }
         return this;   
      }
      
/** Set Domain Variable value from a String.Only '0' and '1' characters are allowed in this string.
* If a string is supplied where more entries are present than bit capacity, 
* truncation will occur.
* @param env environment.
* @param s String to parse character by character
* @return result of operation - = this
*/ 
                  
   public DomainVariable setValue (DomainEnvironment env, String s)
    {
      env.LastError.reset();
       
      // An empty string is rejected like a null one, with error 4 and all bits cleared.
      if (s==null || s.length() < 1)
      {  env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
          reset();
         return this;
      }
    
      char [] chars=s.toCharArray();
      // Error 6 flags truncation but the value is still stored; a later error 1 overrides it.
      if (chars.length > num_bits) env.LastError.setValue(DomainEnvironment.ERROR_TOOBIG);
      int i;
      
      for (i=0;i<chars.length;i++)
      if (chars[i] != '0' && chars[i] != '1') break;
      if (i < chars.length)
      {  env.LastError.setValue(DomainEnvironment.ERROR_ASCCONV);
         reset();
         return this;
      } 
       
      // Only reached when every character is '0' or '1'.
      return setValue(s.toCharArray(),0, s.length());
    } 
                      

/** Set Domain Variable value from a DomainString. Only '0' and '1' characters are allowed in this string.
* If a string is supplied where more entries are present than bit capacity, truncation will occur.
* @param env environment.
* @param s DomainString to be used as value. 
* @return result of operation - = this
*/  
    
    
    public DomainVariable setValue (DomainEnvironment env, DomainString s)
    {
     
      env.LastError.reset();
        
      // Same rules as the String version, using count as the logical length.
      if (s==null || s.count < 1)
      {  env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
          reset();
         return this;
      }
     
      char [] chars=s.toCharArray();
      if (chars.length > num_bits) env.LastError.setValue(DomainEnvironment.ERROR_TOOBIG);
      int i;
      
      for (i=0;i<chars.length;i++)
      if (chars[i] != '0' && chars[i] != '1') break;
      if (i < chars.length)
      {  env.LastError.setValue(DomainEnvironment.ERROR_ASCCONV);
         reset();
         return this;
      } 
       
      // Passes the backing array and count directly, so only the first count characters are read.
      return setValue(s.value,0,s.count);
    }
                
   
   /** Set current object to the value of another DomainVariable.
     * Only bit and string variables are accepted; for any other type null is returned.
     */
   
   public DomainVariable setValue (DomainVariable v)
   {
   
   	 // Bit sources copy whole words; string sources are read character by character; any other
   	 // type leaves this unchanged and returns null.
   	 if (v instanceof DomainBit)
   	 return this.setValue(((DomainBit) v).b);
   	 else
   	 if 
   	 ( v instanceof DomainString)
   	
   	 return this.setValue(((DomainString) v).value,0,((DomainString) v).count);
   	 else
   	 return null;
 
   }
   	
   
   
/** Set a bit object by ORing in a bit object.
    * @param bit bit object to be ORed in. */
                       
   public DomainBit setValueOR (DomainBit bit)
   {
     // Assumes the argument has at least as many words as this object.
     for (int i=0;i<num_segments;i++)
      b[i] |=bit.b[i];
     
      return this;
   } 
   
                        
        
     /** Set a bit object by ANDing in a bit object.
    * @param bit bit object to be ANDed in. */
                       
   public DomainBit setValueAND (DomainBit bit)
   {
   
      for (int i=0;i<num_segments;i++)
        b[i] &=bit.b[i];
     
      return this;
   }         
      
     /** Set a bit object by EORing in a bit object.
    * @param bit bit object to be EORed in. */
                       
   public DomainBit setValueEOR (DomainBit bit)
   {
      for (int i=0;i<num_segments;i++)
        b[i] ^=bit.b[i];
      return this;
   }  
   
         
   public DomainBit bitAND (DomainBit bit)
   {
     // The result always has this object's size, whatever the argument's size.
     DomainBit result= new DomainBit(num_bits);
         
      for (int i=0;i<num_segments;i++)
        result.b[i] =b[i] & bit.b[i];
     
      return result;
   }         
   
   public DomainBit bitNOT()
   {
      DomainBit result = new DomainBit(num_bits);
            
      for (int i=0;i<num_segments;i++)
      { long not_mask=getNotMask(i);
        result.b[i]=(int) (~b[i] & not_mask);
      }  
  
     return result;  
   }  
   
     /** Mask of the logical bits in use within the given segment. */
     private long getNotMask(int index)
     {  long mask=0l;
     
        long word= 0x80000000L;
        // Sets up to 32 top bits, one per logical bit remaining from the start of this word; bits
        // past 32 shift out of the int range and are cut by the cast.
        for (int i=index * DMN_BIT_LENGTH; i<num_bits;i++)
        {  mask |= word;
           word >>>= 1;
        }
        return mask;
     }              

   
    
    public DomainBit bitOR (DomainBit bit)
   {
     DomainBit result= new DomainBit(num_bits);
         
      for (int i=0;i<num_segments;i++)
        result.b[i] =b[i] | bit.b[i];
     
      return result;
   }          
   
   
     public DomainBit bitEOR (DomainBit bit)
   {
     DomainBit result= new DomainBit(num_bits);
         
      for (int i=0;i<num_segments;i++)
        result.b[i] =b[i] ^ bit.b[i];
     
      return result;
   }               
     
       
    
    /** Create a new one bit object whose first word holds the given value.
       * @param index value placed in the word of the new object
       * @return new bit object */
             
      public DomainBit bitValue (int index)
      {
         // Puts the argument into the single word as is, so only its top bit is inside the one
         // logical bit.
         return new DomainBit(1,new int []{index});
      }   
      
/** Test two bit objects for equality.
   * @param in second object to be compared with */
   
   
    public boolean equals (DomainBit in)
   {
      // Compares whole words, including any padding bits, over this object's word count.
      for (int i=0;i<num_segments;i++)
         if (b[i] != in.b[i]) return false;
      
      return true;
   }                 

   
/** Set all bits in this object to ZERO. */
   public void reset ()
   {
      for (int i=0;i<num_segments;i++)
      b[i]=0;
   }

 /** Get true/false value depending whether one or more bit is ONE or not.
 * @return true if one or more bit is set to ONE, else false. */    
   public boolean isTrue()
   {
      for (int i=0;i<num_segments;i++)
      if (b[i] != 0) return true;
      return false;
   }   
   
/** Get number of bits in object
* @return number of bits as integer value. */


    public int size ()
    {
       return num_bits;
    }    
/** Clear this object and switch ON the first bit at or after the given logical index
* which is set in the argument bit object.
* @param bit bit object used as mask
* @param index logical index from which the search starts
* @return logical index of bit set, or the number of bits if none was found */   
    
  public int setValueEx (DomainBit bit, int index)
  {
    // Clears every other bit only when a match is found; if none is found this object is left
    // unchanged.
    int offset=0;
    int width=num_bits;
         
    for (int i=0;i<num_segments;i++)
    {  long mask=0x80000000L;
            
       for (int j=0; j<DMN_BIT_LENGTH && width > 0; j++,width--)
       {  if (offset >= index && (bit.b[i] & mask)!=0)
          {  reset();
             b[i] |= mask;
             return offset;
          }
           
          offset++;
          mask >>>= 1;
          
        }
     }
        return num_bits;
     
  }
  
  public int getValue(int index)
  {  int segment=index / DMN_BIT_LENGTH;
     // Bit 0 is the top bit of word 0, e.g. index 33 gives word 1, mask 0x40000000.
     int mask = 0x1 << (DMN_BIT_LENGTH - 1 - (index % DMN_BIT_LENGTH ));
     return (b[segment] & mask) != 0 ? 1 : 0;
  }
   
   
  public int setValue(int segment, int mask, int v)
  {
      // Any nonzero v sets the bit; the return value is the resulting bit, 1 or 0.
      if (v != 0)
      {
        b[segment] |= mask;
        return 1;
      }  
      else
      {
        b[segment] &= ~mask; 
        return 0;
      }
  }
  
  public int setValue(DomainInteger index, int v)
  {
  	return this.setValue(index.getValue(),v);
  }  
  
  public int setValue(int index, int v)
  {
     int segment=index / DMN_BIT_LENGTH;
     int mask = 0x1 << (DMN_BIT_LENGTH - 1 - (index %  DMN_BIT_LENGTH));
     
     return this.setValue(segment,mask,v);
  }
  
  public int setValueBmBAND(int segment, int mask, int v)
  {
     // The new bit is the old bit AND v, where v is taken as given rather than as 0 or 1, so only
     // bit 0 of v matters.
     return this.setValue(segment,mask,(((b[segment] & mask) != 0 ? 1 : 0) & v) );
  }   
  
  public int setValueBmBAND(int index, int v)
  {
    int segment=index / DMN_BIT_LENGTH;
    int mask = 0x1 << (DMN_BIT_LENGTH - 1 - (index %  DMN_BIT_LENGTH));
  
    return this.setValueBmBAND(segment, mask, v);
  }  
  
  
  public int setValueBmBOR(int segment, int mask, int v)
  {
     // An OR with any nonzero v sets the bit.
     return this.setValue(segment,mask,(((b[segment] & mask) != 0 ? 1 : 0) | v) );
  }  
  
  public int setValueBmBOR(int index, int v)
  {
    int segment=index / DMN_BIT_LENGTH;
    int mask = 0x1 << (DMN_BIT_LENGTH - 1 - (index %  DMN_BIT_LENGTH));
    
    return this.setValueBmBOR(segment, mask, v);
  } 
  
  
  public int setValueBmEOR(int segment, int mask, int v)
  {
     // Flips the bit only when v is 1; other values are used as given in the XOR.
     return this.setValue(segment,mask,((b[segment] & mask) != 0 ? 1 : 0) ^ v );
  }
  
  public int setValueBmEOR(int index, int v)
  {
    int segment=index / DMN_BIT_LENGTH;
    int mask = 0x1 << (DMN_BIT_LENGTH - 1 - (index %  DMN_BIT_LENGTH));
   
    return this.setValueBmEOR(segment, mask, v);
  }  
  
    public int setValueBmEOR(DomainInteger index, int v)
  {
    int segment=index.getValue() / DMN_BIT_LENGTH;
    int mask = 0x1 << (DMN_BIT_LENGTH - 1 - (index.getValue() %  DMN_BIT_LENGTH));
   
    return this.setValueBmEOR(segment, mask, v);
  } 
  
  public DomainVariable getNewInstance(DomainVariable [] array, int index)
    	{
    	  // The new object takes this object's size and is tied to the given array slot.
    	  return new DomainBit(num_bits,(DomainBit []) array,index);
    	}
  
           
}
