package com.ralmemex.domain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 *A subclass of BufferedReader, which simulates the behavior of a CTRL-Z.
 */

public class DomainBufferedReader extends BufferedReader{

	
	/** Code of control Z. A line is cut off at its first occurrence.
	 */
	private final static int CTRL_Z = 0x1A;

	public DomainBufferedReader(Reader in, int sz) {
		super(in, sz);
	}
	
	public DomainBufferedReader(Reader in){
		super(in);
	}

	/** the readLine() method reads the corresponding super characters
	 * until a newline or ^Z occurs.
	 * If ^Z is the first character of the line, null is returned,
	 * that is, the method reacts as if the end of file occurred there.
	 */
	public String readLine() throws IOException
	{
		String line=super.readLine();
			if (line != null)
			{
				// Searches for the character with code 0x1A; the line is cut there and the rest is
				// dropped.
				int pos=line.indexOf(CTRL_Z);
			    if (pos !=-1)
			    {
			    	// A line starting with the marker reads as end of input, but later calls still
			    	// go on reading the underlying stream.
			    	if (pos == 0) return null;
			    	else return line.substring(0,pos);
			    	
			    }
			    else
			    return line;
			}
			else
			return line;
			
	}

	
}
