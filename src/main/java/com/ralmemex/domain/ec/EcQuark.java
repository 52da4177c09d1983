package com.ralmemex.domain.ec;

import java.util.ArrayList;

/**
 * Interns strings as small integer quarks, with an open addressing hash table and a chunked string
 * table.
 */
public class EcQuark {
	public static final int EcNULLQUARK = 0;
	
	/* Each quark table entry contains an index into
	 * a class containing information about that word.
	 */
	static final int QUANTUMSHIFT = 8;       /* # of bits to shift nums  */
	/**
	 * With shift 8, quark 300 lives in row 1, slot 44 of stringTable.
	 */
	static final int QUANTUMMASK = (1 << QUANTUMSHIFT) - 1;
	static final int CHUNKPER = 8;            /* # of rows per chunk     */
	static final int CHUNKMASK = (CHUNKPER << QUANTUMSHIFT) - 1;
	static final int QUANTSIZE = 1 << QUANTUMSHIFT;  /* # of words per row  */
	
	class STRING {
		   int      sig;
		   String name;
		};
	
	/**
	 * Quark 0 is the null quark, so numbering starts at 1.
	 */
	int     nextQuark = 1;
	int    quarkMask = 0;
	int[]  quarkTable;
	int     quarkRehash;
	STRING[][] stringTable;
	int     nextUniq = -1;
	
	ArrayList list = new ArrayList();

	
	/* Compute a signature.
	 */
	public int makeSignature(String name, int length) {
	   int sig=0;
	   int i = 0;
	   char[] buf = name.toCharArray();
	   int c;
       // Reads at most length characters and stops early on a NUL character; length beyond the
       // string throws.
       while (length-- > 0) {
          if ((c = buf[i++]) == '\0') {
          	break;
          }
          // Shifting overflows silently for long names; collisions are settled by the name test on
          // lookup.
          sig = (sig << 1) + c;
	   }
	   
	   return sig;
	}
	
	/* Hash table and string table access helpers.
	 */
	private int hash(int sig)       { return((sig) & quarkMask); }
	/**
	 * Forced odd, so the probe step is coprime with the power of two table size and visits every
	 * slot.
	 */
	private int rehashVal(int sig)  { return((sig % quarkRehash + 2) | 1); }
	private int rehash(int idx, int rehash) { return((idx + (rehash)) & quarkMask); }
	private String getName(int q)   { return(stringTable[(q) >> QUANTUMSHIFT][(q) & QUANTUMMASK].name); }
	private void setName(int q, String str) { 
		if (stringTable[(q) >> QUANTUMSHIFT][(q) & QUANTUMMASK] == null) {
			stringTable[(q) >> QUANTUMSHIFT][(q) & QUANTUMMASK] = new STRING();
		}
		stringTable[(q) >> QUANTUMSHIFT][(q) & QUANTUMMASK].name = (str);
	}
	private int  getSig(int q)	{ return(stringTable[(q) >> QUANTUMSHIFT][(q) & QUANTUMMASK].sig); }
	private void setSig(int q, int s) { stringTable[(q) >> QUANTUMSHIFT][(q) & QUANTUMMASK].sig = (s); }
	
	private int getNextQuark() {
	   return nextQuark++;
	}
	
	void expandQuarkTable() {
	   int oldidx;
	   int oldmask;
	   int newmask;	   
	   int[] oldentries;
	   /*
		* Save the old values
		*/
	   if ((oldmask = quarkMask) != 0) {
	         newmask = (oldmask << 1) + 1;
	   } else {
	         /*
			* Allocate string and row tables
			*/
	         stringTable = new STRING[CHUNKPER][];
	         // Row 0 is allocated here because quark 1 does not take the new row path in
	         // stringToQuarkPrimitive.
	         stringTable[0] = new STRING[QUANTSIZE];

	         /*
	          * Safe check for accessing a valid first string position.
	          */
	         setName(0, "");
	         newmask = QUANTUMMASK;
	   }
	   /*
	    * Expand the table
	    */
		oldentries = quarkTable;
		quarkTable = new int[newmask + 1];
		quarkMask = newmask;
		// Must be refreshed with every mask change, because rehashVal depends on it.
		quarkRehash = quarkMask - 2;
		/*
		* Copy old entries into new table
		* - recomputing indicies and rehashes
		*/
		if (oldentries != null) {
			for (oldidx = 0; oldidx <= oldmask; oldidx++) {
				int q;
				if ((q = oldentries[oldidx]) != 0) {
					  int sig = getSig(q);
					  int newidx = hash(sig);
					  int rehash = rehashVal(sig);
					   // Existing quarks keep their numbers; only their slots move.
					   while (quarkTable[newidx] != 0) {
					      newidx = rehash(newidx, rehash);
					   }
					   quarkTable[newidx] = q;
				}
	        }
		}
	}
	
	/* StringToQuark ()
	 * Generate a quark for the passed string. The string need not be 
	 * NULL terminated provided it is at least "length" chars long. If the 
	 * "create" parameter is false then don't actually add it, just return
	 * a quark if one already exists or NULLQUARK if not.
	 */
	public int stringToQuarkPrimitive(String name, int length, boolean create) {
	   int sig;
	   int idx;
	   int q;
	   int rehash;

	   if (quarkTable == null) expandQuarkTable();

	   if ((name == null) || name.length() == 0) {
	      return(EcNULLQUARK);
	   }
	   
	   sig = makeSignature(name, length);
	           
	   while (true) {
	      rehash = rehashVal(sig);
	      idx = hash(sig);
	      while ((q = quarkTable[idx]) != 0) {                      
		 	 String storedName = getName(q);
	         // Matches the stored name equal to the first length characters of name.
	         if (sig == getSig(q)
	         && name.startsWith(storedName)
	         && length == storedName.length()) return(q);	         
	         else idx = rehash(idx, rehash);
	      }
	      if (nextUniq == nextQuark)
	         return(EcNULLQUARK);
	      // Keeps the load near 80 percent; otherwise the table doubles and the search repeats,
	      // since slots move.
	      if ((nextQuark + (nextQuark >> 2)) <= quarkMask)
	         break;
	      expandQuarkTable();
	   }
	   
	   if (create) {
		  q = getNextQuark();	
	      // A quark on a row boundary needs a new row; every eighth row also grows the outer
	      // array.
	      if ((q & QUANTUMMASK) == 0) {
	         if ((q & CHUNKMASK) == 0) {
	            STRING[][] newTable = new STRING[(q >> QUANTUMSHIFT) + CHUNKPER][];
	            System.arraycopy(stringTable, 0, newTable, 0, stringTable.length);
	            stringTable = newTable;
	         }
	         stringTable[q >> QUANTUMSHIFT] = new STRING[QUANTSIZE];
	      }
	      setName(q, new String(name.toCharArray(), 0, length));
		  setSig(q, sig);
	      // idx is the empty slot where the probe ended, still valid because the table did not
	      // grow after the search.
	      quarkTable[idx] = q;
	   } else {
	      q = EcNULLQUARK;
	   }

	   return(q);
	}
	
	public int stringToQuark(String name)
	{
		return stringToQuarkPrimitive(name, name == null ? 0 : name.length(), true);
	}
	
	/**
	 * A separate list based scheme with 0 based indexes, not shared with the hash table quarks.
	 */
	public Integer stringToQuark_org(String name)
	{
		Integer quark;
        if(list.contains(name))
        {
            quark = new Integer(list.indexOf(name));
        }
        else
        {
            quark = new Integer(list.size());
            list.add(name);
        }
        
        return quark;
	}

	public String quarkToString(Integer quark)
	{
		// Works only with numbers from stringToQuark_org; a hash table quark reads a different
		// list.
		return (String) list.get(quark.intValue());
	}
	public int findQuark(String name)
	{
		// Never creates: an unknown name gives EcNULLQUARK.
		return stringToQuarkPrimitive(name, name == null ? 0 : name.length(), false);
	}
	public Integer findQuark_org(String name)
	{
		Integer quark = null;
        if(list.contains(name))
        {
            quark = new Integer(list.indexOf(name));
        }
                
        return quark;
	}
}
