/*
 * Describes one level of a row layout as chains of definitions linked through next, with
 * components pointing to a nested chain. Add builds the chains. TblRowLayout fills in each
 * component's offset, length, string index and column index, recursing into nested chains.
 * TblFormatCount and TblFillColForm walk the same chains with the same datatype cases: the first
 * counts the bytes that the second writes, so the two must be kept in step. copy duplicates one
 * node, and delete walks a chain and its nested chains.
 */
package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;

/*
 *  @desc   Method for a row of structure definitions
 *
 *
 *  public static void     Add( TBLStruct sParentHead, TBLTable tParentHead, TBLStruct head, TBLStruct newdef )
 *          @param          TBLStruct sParentHead
 *                              Parent struct
 *          @param          TBLTable tParentHead
 *                              Parent table
 *          @param          TBLStruct head
 *                              First sibling of the structure definition chain
 *          @param          TBLStruct newdef
 *                              A new structure to link to the chain
 *          @return         Nothing
 *
 *  public void copy( TBLStruct from )
 *          @param          TBLStruct from
 *                              source definition to be copied to 'this'
 *
 */

public final class TBLStruct {

    // Component Definitions
    public static final int TblDEFN_LAYOUT      = 0;
    public static final int TblDEFN_STRUCT      = 1;
    public static final int TblDEFN_BITMASK     = 2;
    public static final int TblDEFN_INDEX       = 3;
    public static final int TblDEFN_ARRAY       = 4;
    public static final int TblDEFN_COLUMN      = 5;
    public static final int TblDEFN_KEY         = 6;

    // Structure Definitions
    TBLStruct   next;
    TBLStruct   back;
    /**
     * Head of the nested chain. For datatypes 11 and 17, TblRowLayout requires its type to be
     * TblDEFN_STRUCT or TblDEFN_BITMASK respectively.
     */
    TBLStruct   components;
    DomainString    sname;
    TBLTable    table;
    int             type;
    int             elements;
    /**
     * offset, strix and coloff are the component's start within its parent's bytes, strings and
     * columns, set by the parent's TblRowLayout. length, numstr and numcol are sizes of one
     * element.
     */
    int             offset;
    int             length;
    /**
     * On a datatype 10 flag, the single bit (0x80 down to 0x01) it uses in its shared byte. On a
     * container it is scratch state of the layout pass.
     */
    int             bitmask;
    int             datatype;
    int             strix;
    int             numstr;
    int             coloff;
    int             numcol;
    int             precision;
    /**
     * These are written as 16-bit values into the column format by TblFillColForm.
     */
    int             srcOffset;
    int             srcString;
    int             srcColumn;
    boolean         visited;
    public  DomainString    name;


    /*
     * Appends newdef to the end of the chain starting at head, or makes it
     * the first component of the parent struct / layout of the parent table
     * when the chain is empty.
     */

    public static void  Add( TBLStruct sParentHead, TBLTable tParentHead, TBLStruct head, TBLStruct newdef )
    {
        // On an empty chain, newdef becomes the head on the parent. sParentHead is used when both
        // are given, so tParentHead must be non-null otherwise.
        if (head == null)
        {
            if (sParentHead != null)
                sParentHead.components = newdef;
            else
                tParentHead.layout = newdef;
        }
        else
        {
            TBLStruct def;
            // Only the old tail's next is set. newdef keeps its own next, so a chain passed as
            // newdef is appended whole.
            for (def = head; def.next != null; def = def.next);
            def.next = newdef;
        }
    }


    public void copy( TBLStruct from )
    {
        // Links, components and table are copied by reference, so the copy shares siblings and
        // nested chains with from. Only the two names are new DomainString objects.
        next = from.next;
        back = from.back;
        components = from.components;
        if( from.sname != null )
        	sname = new DomainString( from.sname );
        else
        	sname = null;
        table = from.table;
        type = from.type;
        elements = from.elements;
        offset = from.offset;
        length = from.length;
        bitmask = from.bitmask;
        datatype = from.datatype;
        strix = from.strix;
        numstr = from.numstr;
        coloff = from.coloff;
        numcol = from.numcol;
        precision = from.precision;
        srcOffset = from.srcOffset;
        srcString = from.srcString;
        srcColumn = from.srcColumn;
        visited = from.visited;
        if( from.name != null )
        	name = new DomainString( from.name );
        else
        	name = null;
    }


    /*
     *  Counts the bytes TblFillColForm will write for the components.
     */

    public int  TblFormatCount( int index )
    {
        int     count = 0;
        TBLStruct   col;

        for( col = components; col != null; col = col.next )
        {
            count += 1;               // Add one for the data type

            switch( col.datatype )
            {
            // A plain column is the type byte alone, or the type byte plus a 5-byte source block
            // (one byte and two shorts) when index is non-zero.
            default:
                if( index != 0 )
                    count += 5;
                break;

            case 14:
                break;

            case 11:
                // Nested fields follow, then one terminating zero byte.
                count += 1 + col.components.TblFormatCount( index );
                break;

            case 12:
                count +=
                        1 + col.elements * col.TblFormatCount( index );
                break;

            // A two-byte length, plus the optional source block.
            case 13:
            case 21:
                count += 2;
                if( index != 0 )
                    count += 5;
                break;

            // Three shorts.
            case 15:
            case 16:
                count += 6;
                break;

            case 17:
                // Two shorts and a zero terminator around the nested format: 5 + nested.
                count += 5 + col.components.TblFormatCount( index );
                break;

            case 10:
                // Offset, bitmask and name-length bytes, then the name. The name must be non-null,
                // and its length is stored in one byte.
                count += 3 + col.name.length();
                break;
            }
        }

        return( count );
    }


    /*
     *  Writes the column format of the components into buf starting at
     *  idx and returns the index after the last byte written.
     */

    public int  TblFillColForm( byte[] buf, int idx, int index )
    {
        for( TBLStruct col = components; col != null; col = col.next )
        {
            // Every case below must write exactly what TblFormatCount counted, because buf is
            // expected to be sized from it.
            buf[ idx++ ] = (byte) col.datatype;

            switch( col.datatype )
            {
            default:
            	if( index != 0 )
            	{
            		// Byte 20, then the source offset and source column as shorts.
            		buf[ idx++ ] = (byte)20;
            		TBLTable.putShort( buf, idx, (short)col.srcOffset);
            		TBLTable.putShort( buf, idx + 2, (short)col.srcColumn);
            		idx += 4;                
            	}		
                break;

            case 14:
            	break;

            case 11:
            	// Nested fields start right after the type byte and end with a zero byte.
            	idx = col.components.TblFillColForm( buf, idx, index );
            	buf[idx++] = (byte)0;
            	break;

            case 12:
            {              
            	int len = 0;            	
              	// Writes col's own component format once per element.
              	for (len = 0; len < col.elements; len++)
            		idx = col.TblFillColForm( buf, idx, index );
               	buf[idx++] = (byte)0;
               	break;
            }
            case 13:
            case 21:
            	TBLTable.putShort( buf, idx, (short)col.length);
            	idx += 2;
            	if( index != 0 )
            	{
            		buf[idx++] = (byte)20;
            		TBLTable.putShort( buf, idx, (short)col.srcOffset);
            		TBLTable.putShort( buf, idx + 2, (short)col.srcColumn);
            		idx += 4;
            	}
            	break;
            	
            case 15:
            {
				TBLTable.putShort( buf, idx, (short)col.precision);
				TBLTable.putShort( buf, idx+2, (short)col.srcOffset);
				TBLTable.putShort( buf, idx+4, (short)col.srcColumn);
				idx += 6;
             	break;
            }
            case 16:
            	TBLTable.putShort( buf, idx, (short)col.length);
            	TBLTable.putShort( buf, idx+2, (short)col.srcString);
            	TBLTable.putShort( buf, idx+4, (short)col.srcColumn);
            	idx += 6;
            	break;
            	
            case 17:
            {
            	// The first short is the nested definition's length. The second is filled after
            	// the nested write with the span from idx to past the terminator. For example, 4
            	// header bytes + 10 nested + 1 zero gives 15.
            	TBLTable.putShort( buf, idx, (short)col.components.length);
            	int pend = col.components.TblFillColForm( buf, idx + 4, index );
            	buf[pend++] = (byte)0;
            	int len = pend-idx;
            	TBLTable.putShort( buf, idx+2, (short)len);
            	idx = pend;
            	break;
            }
            case 10:
            {
            	int len = col.name.length();
            	// Offset and the flag bit set by TblRowLayout are each truncated to one byte.
            	buf[ idx ] = (byte)col.offset;
            	buf[ idx + 1 ] = (byte)col.bitmask;
            	buf[ idx + 2 ] = (byte)len;
            	System.arraycopy( col.name.toByteArray(), 0, buf, idx+3, len);
            	idx += 3 + len;
            	break;
            }
            }
        }
        return( idx );
    }


    /*
     *  Computes offsets, lengths and string/column counts of the components.
     */

    public int  TblRowLayout() throws DomainException
    {
        int     rc;

        TBLStruct   sdef;

        // Totals restart at zero and the flag bit at the high bit. Components then accumulate in
        // chain order.
        length = 0;
        numstr = 0;
        numcol = 0;
        bitmask = 0x80;

        for( TBLStruct col = components; col != null; col = col.next )
        {
            // Each component begins where the previous ones ended.
            col.offset = length;
            col.strix = numstr;
            col.coloff = numcol;
            col.numcol = 1;

            switch( col.datatype )
            {
            case 1:
                col.length = 1;
                break;

            case 2:
                col.length = 2;
                break;

            case 3:
                col.length = 3;
                break;

            case 4:
            case 7:
            case 15:
                col.length = 4;
                break;

            case 6:
            case 9:
                col.length = 8;
                break;

            // Datatypes 5 and 8 take no row bytes, only one string slot.
            case 5:
            case 8:
                col.numstr = 1;
                break;

            case 10:
                // Consecutive flag bits share one byte; the byte is counted when eight bits
                // have been used or when no flag follows.
                col.length = ( col.next == null || col.next.datatype != 10 ) ? 1 : 0;
                col.bitmask = bitmask;

                // Example: three flags in a row get bits 0x80, 0x40 and 0x20 with lengths 0, 0, 1,
                // so they take one byte in total. In a run of nine, the eighth flag shifts the bit
                // to 0, which forces length 1 and a reset, so the ninth starts a new byte at 0x80.
                bitmask >>= 1;
                if( bitmask == 0 || col.length == 1 )
                {
                    col.length = 1;
                    bitmask = 0x80;
                }
                break;

                // Structure of variants
            case 11:
                sdef = col.components;

                if( sdef == null )
                    throw new DomainException(
                            "ASSERT(sdef)" );

                if( sdef.type != TblDEFN_STRUCT )
                    throw new DomainException(
                            "ASSERT(sdef->type == TblDEFN_STRUCT)" );

                // A nested struct that already has a length or strings is not laid out again, so a
                // definition shared by several columns keeps its first layout.
                if( ( sdef.length == 0 ) && ( sdef.numstr == 0 ) )
                {
                    rc = sdef.TblRowLayout();
                    if( rc != 0 )
                        return( rc );
                }

                col.length = sdef.length;
                col.numstr = sdef.numstr;
                col.numcol = sdef.numcol;
                break;

                // Structure of unions
            case 12:
                // Lays out col's own components in place, which sets col.length, numstr and numcol
                // to the totals of one element.
                if( ( rc = col.TblRowLayout() ) != 0 )
                    return( rc );
                break;

                // Bitmask of bits or rows
            case 17:
                sdef = col.components;

                if( sdef == null )
                    throw new DomainException(
                            "ASSERT(sdef)" );

                if( sdef.type != TblDEFN_BITMASK )
                    throw new DomainException(
                            "ASSERT(sdef->type == TblDEFN_BITMASK)" );

                if( ( sdef.length == 0 ) && ( sdef.numstr == 0 ) )
                {
                    rc = sdef.TblRowLayout();
                    if( rc != 0 )
                        return( rc );
                }

                // numcol stays 1 here, so a bitmask counts as a single column.
                col.length = sdef.length;
                col.numstr = sdef.numstr;
                break;

            default:
                break;
            }

            // Sizes are multiplied by elements, so elements 0 adds nothing. For example, elements
            // 4 of length 2 adds 8 bytes.
            length += col.elements * col.length;
            numstr += col.elements * col.numstr;
            numcol += col.elements * col.numcol;
        }

        // Failures are raised as DomainException. The rc checks above only pass on nonzero results
        // from nested layouts.
        return( 0 );
    }


    /*
     *  Finds the definition with the given name in this chain.
     */

    public TBLStruct find( DomainString name )
    {
        TBLStruct col;
        
        // A linear search along next from this node, which yields null when no name matches. name
        // must be non-null because equals is called on it.
        for( col = this; col != null && !name.equals( col.name ); col = col.next );

        return( col );
    }


    public void delete()
    {
        TBLStruct nextStruct;
        // next is saved before descending. Container kinds recurse into their components, and
        // column and key definitions are passed over.
        for ( TBLStruct struct = this; struct != null; struct = nextStruct )
        {
            nextStruct = struct.next;

            switch( struct.type )
            {
            default:
                break;

            case TblDEFN_LAYOUT:
            case TblDEFN_STRUCT:
            case TblDEFN_BITMASK:
            case TblDEFN_INDEX:
            case TblDEFN_ARRAY:
                if (struct.components != null)
                	struct.components.delete();
                break;
            }

        }
    }
}
