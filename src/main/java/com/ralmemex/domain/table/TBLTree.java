package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainException;

import java.nio.charset.Charset;
import java.util.Arrays;

/*
 *  Navigation over the sections and tags of a TBL file.
 *
 *
 *  public TBLTree(TBLFile tf)
 *        Construct a TBLTree from a TBLFile.
 *
 *  public   boolean    loadSection( int off )
 *      @param          off
 *                      A section byte offset.
 *
 *  public   boolean    resetSection()
 *  public   boolean    parentSection()
 *  public   boolean    firstSection()
 *  public   boolean    nextSection()
 *  public   boolean    hasNextSection()
 *
 *  public   boolean    hasTable()
 *
 *  public   boolean    prevSection()
 *  public   boolean    lastSection()
 *
 *  public   String     getSectionName()
 *
 *  public   boolean    findSection( String path )
 *      @param          path
 *                              A relative path name from the current
 *                              section, e.g. "Patient/Address", or "../VisitList"
 *
 *  public   boolean    loadTag( int off )
 *      @param          off
 *                              A tag byte offset.
 *
 *  public   String     getTagName()
 *  public   String     getTagValue()
 *
 *  public   boolean    firstTag()
 *  public   boolean    nextTag()
 *
 *  public   boolean    findTag( String name )
 *      @param          name
 *                              A "tag name" identifier within the current
 *                              section, e.g. "_Major Version" at the root.
 *                              A name containing a path first moves to the
 *                              section given by the path.  Example:
 *                                  <tt>
 *                                  <pre>
 *                                  if( tree.findSection( "Patient" ) )
 *                                  {
 *                                      if( tree.findTag( "Patient ID" ) )
 *                                      {
 *                                          String     ref = tree.getTagValue();
 *                                          ...
 *                                      }
 *                                  }
 *                                  </pre>
 *                                  </tt>
 *
 *  public   TBLTable   loadTable( String path )
 *      @param          path
 *                              Section path of the table, or null for the
 *                              current section.
 *
 */

public class TBLTree {

    // Generic defines
    public static final int TBLSAVE_ITEM_SECT   = 2;
    public static final int TBLSAVE_SECT_ID     = 0;
    public static final int TBLSAVE_SECT_NEXT   = 1;

    /**
     * The record starts with the id byte, then four-byte links for next, parent, kids, tags and
     * table; the name starts at byte 21.
     */
    public static final int TBLSAVE_SECT_PARENT = ( TBLSAVE_SECT_NEXT + 4 );
    public static final int TBLSAVE_SECT_KIDS   = ( TBLSAVE_SECT_PARENT + 4 );
    public static final int TBLSAVE_SECT_TAGS   = ( TBLSAVE_SECT_KIDS + 4 );
    public static final int TBLSAVE_SECT_TABLE  = ( TBLSAVE_SECT_TAGS + 4 );
    public static final int TBLSAVE_SECT_NAME   = ( TBLSAVE_SECT_TABLE + 4 );
    public static final int TBLSAVE_SECT_RECLEN = ( TBLSAVE_SECT_NAME + 1 );

    TBLFile             file;
    int                 curSect;
    int                 parSect;
    int                 subSect;
    int                 nextSect;
    int                 refSect;
    int                 refTag;
    int                 firstTag;
    int                 tableDef;
    int                 curTag;
    int                 nextTag;
    char              rootSlash;
    char              dot;
    String          leftOver;

    byte[]                  refSectBuf;
    DomainByteArrayFileMap  mappedRefSectBuf;

    byte[]                  refTagBuf;
    DomainByteArrayFileMap  mappedRefTagBuf;


    public TBLTree( TBLFile tf )
    {
        this.file = tf;
        curSect = 0;
        parSect = 0;
        subSect = 0;
        nextSect = 0;
        refSect = 0;
        firstTag = 0;
        tableDef = 0;
        curTag = 0;
        nextTag = 0;
        refTag = 0;
        refSectBuf = null;
	mappedRefSectBuf = null;
        refTagBuf = null;
	mappedRefTagBuf = null;
        this.leftOver = null;
        this.rootSlash = '/';
        this.dot = '.';
    }


    public boolean hasKids()
    {
        if( curSect == 0 )
            return( false );

        if( subSect == 0 )
            return( false );

        return( true );
    }


    public TBLFile getTblFile()
    {
        return( file );
    }


    /*
     *  The charset of the names and values in the file.
     */

    private Charset encoding()
    {
        return( Charset.forName( file.getEncoding() ) );
    }


    /*
     *  Makes the section at the given file offset current.
     */

    public boolean  loadSection( int off ) throws DomainException
    {
        TBLPage page;
        if( off == 0 )
            return( false );

        TBLSpace space = file.referSpace( off );
        int sect = space.offset;
        page = space.page;

	if ( page.mappedBuffer != null ) {
	    // The id byte must be TBLSAVE_ITEM_SECT, otherwise the offset does not point to a section
	    // and loading stops with an exception.
	    if( page.mappedBuffer.getByte( sect + TBLSAVE_SECT_ID ) !=
		TBLSAVE_ITEM_SECT )
	        throw new DomainException( "TBL file corrupted" );
	    
	    // Current-section state is set only after the id check passes, so a failed load leaves the
	    // previous section in place.
	    this.curSect = off;
	    this.parSect = (int)TBLTable.getLong( page.mappedBuffer, sect+TBLSAVE_SECT_PARENT );
	    this.subSect = (int)TBLTable.getLong( page.mappedBuffer, sect+TBLSAVE_SECT_KIDS );
	    this.nextSect = (int)TBLTable.getLong( page.mappedBuffer, sect+TBLSAVE_SECT_NEXT );
	    this.firstTag = (int)TBLTable.getLong( page.mappedBuffer, sect+TBLSAVE_SECT_TAGS );
	    this.tableDef = (int)TBLTable.getLong( page.mappedBuffer, sect+TBLSAVE_SECT_TABLE );
	    this.refSect = sect;
	    this.mappedRefSectBuf = page.mappedBuffer;
	}
	else {
	    if( page.unmappedBuffer[ sect + TBLSAVE_SECT_ID ] !=
		TBLSAVE_ITEM_SECT )
	        throw new DomainException( "TBL file corrupted" );
	    
	    this.curSect = off;
	    this.parSect = (int)TBLTable.getLong( page.unmappedBuffer, sect+TBLSAVE_SECT_PARENT );
	    this.subSect = (int)TBLTable.getLong( page.unmappedBuffer, sect+TBLSAVE_SECT_KIDS );
	    this.nextSect = (int)TBLTable.getLong( page.unmappedBuffer, sect+TBLSAVE_SECT_NEXT );
	    this.firstTag = (int)TBLTable.getLong( page.unmappedBuffer, sect+TBLSAVE_SECT_TAGS );
	    this.tableDef = (int)TBLTable.getLong( page.unmappedBuffer, sect+TBLSAVE_SECT_TABLE );
	    this.refSect = sect;
	    this.refSectBuf = page.unmappedBuffer;
	}
        
        // The tag cursor belongs to the old section, so it is cleared here and firstTag() must be
        // called before reading tags.
        this.curTag = 0;
        this.nextTag = 0;
        
        return( true );
    }


    public boolean  resetSection() throws DomainException
    {
        return( loadSection( file.getRootOffset() ) );
    }


    public boolean  parentSection() throws DomainException
    {
        return( loadSection( parSect ) );
    }


    public boolean  firstSection() throws DomainException
    {
        return( loadSection( subSect ) );
    }


    public boolean  nextSection() throws DomainException
    {
        return( loadSection( nextSect ) );
    }


    public boolean  hasNextSection()
    {
        return( nextSect != 0 );
    }


    public boolean  hasTable()
    {
        return( tableDef != 0 );
    }


    public boolean  prevSection() throws DomainException
    {
        boolean rc;
        int         cur = curSect;

        // Siblings are singly linked, so the previous section is found by rescanning from the
        // parent's first child.
        if( !( rc = loadSection( parSect ) ) )
            return( false );

        for( rc = loadSection( subSect );
                ( rc );
                rc = loadSection( nextSect ) )
        {
            // Reaching the starting section again means it is the first child and has no
            // predecessor. The tree is left on it.
            if( curSect == cur )
                return( false );

            if( nextSect == cur )
                return( true );
        }

        return( false );
    }


    public boolean  lastSection() throws DomainException
    {
        boolean rc;

        if( !( rc = loadSection( parSect ) ) )
            return( false );

        for( rc = loadSection( subSect );
                ( rc );
                rc = loadSection( nextSect ) )
        {
            if( nextSect == 0 )
                return( true );
        }

        return( false );
    }


    public String   getSectionName() throws DomainException
    {
        int         begin;
        int         end;
        String    pname = null;

        if( curSect == 0 )
            throw new DomainException( "No current section" );

        begin = refSect + TBLSAVE_SECT_NAME;
	end = begin;
	if ( this.mappedRefSectBuf != null ) {
	    // The name is zero-terminated inside the page and is in the file's encoding.
	    while( this.mappedRefSectBuf.getByte( end ) != 0 )
		end ++;
	    pname = new String( this.mappedRefSectBuf.getBytes( begin, (end - begin) ), encoding() );
	}
	else {
	    while( this.refSectBuf[ end ] != 0 )
		end ++;
	    
	    pname = new String( this.refSectBuf, begin, end - begin, encoding() );
	}
        
        return( pname );
    }


    /*
     *  Walks the path as far as sections exist; the unresolved remainder
     *  is kept in leftOver.
     */

    public boolean  findSection( String path ) throws DomainException
    {
        boolean     rc;
        int         i;
        int         j;
        int         here;
        String    workStr;
        String    bufStr;
        char[]  work;
        char[]  buffer;

        this.leftOver = null;
        if( path.length() <= 0 || path.charAt( 0 ) == 0 )
            return( false );

        i = 0;
        buffer = path.toCharArray();
        // one more than the path, as the ".." test below reads work[1] (for the path ".")
        work = new char[buffer.length + 1];
        
        // A leading slash makes the path absolute and starts from the root section; otherwise the
        // walk starts from the current section.
        if( buffer[ 0 ] == this.rootSlash )
        {
            if( !loadSection( file.getRootOffset() ) )
                return( false );

            i++;
        }

        while( i < buffer.length )
        {
            /* Fill up "work" with the next section name. */
	    j = 0;
	    int startSegment = i;
	    Arrays.fill( work, '\0' );
            // Segment text is upper-cased before comparison, so matching against stored names is
            // case-sensitive in the stored form.
            while ( i < buffer.length && buffer[i] != this.rootSlash )
                work[j++] = Character.toUpperCase( buffer[i++] );

            // An empty segment such as "//" throws.
            if( work[0] == 0 )
                    throw new DomainException( "Bad path:" +
                            path );

            if( work[0] != this.dot )
            {
                 here = curSect;
                 workStr = new String( work, 0, j );

                for( rc = loadSection( subSect );
                        ( rc );
                        rc = loadSection( nextSect ) )
                {
                    bufStr = getSectionName();
                    if( workStr.equals( bufStr ) )
                        break;
                }

                // A missing segment is not a failure: the section where the search began is
                // restored, the rest of the path goes to leftOver, and the method returns true.
                if( !( rc ) )
                {
                    loadSection( here );
                    leftOver = new String( buffer, startSegment, buffer.length - startSegment );
                    return( true );
                }
            }
            else if( work[1] == dot )
            {
                if( parSect != 0 )
                    loadSection( parSect );
            }

            if( i < buffer.length && buffer[i] == rootSlash )
                i++;
        }

        return( true );
    }


    /*
     *  Makes the tag at the given file offset current.
     */

    public boolean  loadTag( int off ) throws DomainException
    {
        if( off == 0 )
            return( false );

        TBLSpace space = file.referSpace( off );
        refTag = space.offset;
        TBLPage page = space.page;
        curTag = off;
	if ( page.mappedBuffer != null ) {
	    this.mappedRefTagBuf = page.mappedBuffer;
	    // The first four bytes of a tag hold the offset of the next tag, and zero ends the chain.
	    nextTag = (int)TBLTable.getLong( this.mappedRefTagBuf, refTag );
	}
	else {
	    this.refTagBuf = page.unmappedBuffer;
	    nextTag = (int)TBLTable.getLong( this.refTagBuf, refTag );
	}
        
        
        return( true );
    }


    public String   getTagName() throws DomainException
    {
        int         begin;
        int         end;
        String    tname = null;

        if( curTag == 0 )
            throw new DomainException( "No current tag" );

        // The name follows the 4-byte link to the next tag
        begin = refTag + 4;
	end = begin;
	if ( this.mappedRefTagBuf != null ) {
	    while( this.mappedRefTagBuf.getByte( end ) != 0 )
		end ++;
	    tname = new String( this.mappedRefTagBuf.getBytes( begin, end - begin ), encoding() );
	}
	else {
	    while( this.refTagBuf[ end ] != 0 )
		end ++;
	    
	    tname = new String( this.refTagBuf, begin, end - begin, encoding() );
	}
        return( tname );
    }


    public String   getTagValue() throws DomainException
    {
        int         begin;
        int         end;
        String    tvalue;

        if( curTag == 0 )
            throw new DomainException( "No current tag" );

        // Skip the next-tag link and the name; the value follows the name's terminator
        begin = refTag + 4;
	end = begin;
	if ( this.mappedRefTagBuf != null )
	    while( this.mappedRefTagBuf.getByte( end ) != 0 )
		end ++;
	else
	    while( this.refTagBuf[ end ] != 0 )
		end ++;

        begin = end + 1;
                end = begin;
                if ( this.mappedRefTagBuf != null ) {
         	   while( this.mappedRefTagBuf.getByte( end ) != 0 )
		       end ++;
         	   tvalue = new String( this.mappedRefTagBuf.getBytes( begin, end - begin ), encoding() );
                }
                else {
             	   while( this.refTagBuf[ end ] != 0 )
		       end ++;
                      tvalue =  new String( this.refTagBuf, begin, end - begin, encoding() );
                }

        return( tvalue );
    }


    public boolean  firstTag() throws DomainException
    {
        return( loadTag( firstTag ) );
    }


    public boolean  nextTag() throws DomainException
    {
        return( loadTag( nextTag ) );
    }


    public boolean  prevTag() throws DomainException
    {
        boolean rc;
        int     cur = curTag;
        if( curTag == 0 )
            throw new DomainException( "No current tag" );

        for( rc = loadTag( firstTag );
                ( rc );
                rc = loadTag( nextTag ) )
        {
            if( curTag == cur )
                return( false );

            if( nextTag == cur )
                return( true );
        }

        return( false );
    }


    public boolean  lastTag() throws DomainException
    {
        for( boolean rc = loadTag( firstTag );
                ( rc );
                rc = loadTag( nextTag ) )
        {
            if( nextTag == 0 )
                return( true );
        }

        return( false );
    }


    public boolean  findTag( String name ) throws DomainException
    {
        int         i;
        int         here;
        String    workStr;
        String    tagStr;
        char[]  work;

        if( name.length() <= 0 || name.charAt( 0 ) == 0 )
            return( false );

        if( name.indexOf( this.rootSlash ) != -1 )
        {
            if ( !this .findSection( name ) )
            	return false;
            
            // The path must end in exactly one unresolved part, the tag name; if all sections
            // resolved or more than one part is left, the result is false.
            if( leftOver == null || leftOver.indexOf( this.rootSlash ) != -1 )
                return( false );

            name = leftOver;
        }

        work = new char[ name.length() ];

        /* Fill up "work" with the next tag name. */
        for ( i = 0; i < name.length(); i++ )
        {
            work[i] = Character.toUpperCase( name.charAt( i ) );
        }

        workStr = new String( work, 0, name.length() );
        here = curTag;

        for( boolean rc = loadTag( firstTag );
                ( rc );
                rc = loadTag( nextTag ) )
        {
            tagStr = getTagName();

            if( workStr.equals( tagStr ) )
                return( true );
        }

        // After a failed search the previous tag is restored. If there was none, the cursor stays
        // on the last tag scanned.
        if( here != 0 )
            loadTag( here );

        return( false );
    }


    public TBLTable loadTable( String path ) throws DomainException
    {

        // A path not resolved to its end names no section, so no ancestor's table is taken.
        if( path != null && ( !findSection( path ) || leftOver != null ) )
            throw new DomainException( "No section " + path );

        if( tableDef <= 0 )
            throw new DomainException( "No table in current section" );

        return( new TBLTable( file, tableDef ) );
    }
}
