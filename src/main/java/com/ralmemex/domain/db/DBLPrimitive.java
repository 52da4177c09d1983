/*
 * Navigates a store of frames, where each frame holds a name, two variable-length numbers, an
 * index of child frames and a zero-separated list of tag/value pairs. loadPrimitive walks a
 * '/'-separated path. When the path is absolute it resolves the first component through
 * dbControl.getGateway, and it resolves every later one through findFrame over the current child
 * index; it then either stays on the final frame or looks up a tag in it. After each frame load,
 * initPointers parses the frame header and sets the name, the child-index offset and the tag-list
 * start. findTag and the lpFirst/lpNext/lpPrev/lpLast cursors then scan from those offsets. A
 * frame's bytes come either from a mapped file view or from a byte array, and the scanning methods
 * branch on which of mappedCl and unmappedCl is set.
 */
package com.ralmemex.domain.db;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainEcNumber;
import com.ralmemex.domain.DomainEcUtil;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.ec.EcUtil;
import com.ralmemex.domain.td.TDUtils;

import java.nio.charset.Charset;

/**
 * A copy made by the copy constructor is a separate cursor over the same buffers, which
 * loadPrimitive keeps so it can roll back a lookup that does not succeed.
 */
public final class DBLPrimitive {
    /**
     * Movement tokens; the section movers below pass CHILD, NEXT, PREV and LAST to findFrame in
     * place of a frame name.
     */
    public final static String DbLOAD_PARENT=".." ;
    public final static String DbLOAD_PREV="<" ;
    public final static String DbLOAD_NEXT=">" ;
    public final static String DbLOAD_CHILD=":" ;
    public final static String DbLOAD_SELF="." ;
    public final static String DbLOAD_LAST=">>" ;

    /**
     * Handle of the frame currently loaded; getGateway, getFrame and findFrame fill it, and
     * initPointers reads its buffer starting at bufIndex.
     */
    DBHandle frame ;
    int fp ;
    /**
     * Set by initPointers from the frame's buffer; the scanning methods test mappedCl first, so it
     * takes precedence if both are non-null.
     */
    byte unmappedCl[] ;
    DomainByteArrayFileMap mappedCl ;
    /**
     * Start of the child-frame index, derived as the offset after the header numbers plus the
     * second of those numbers.
     */
    int clIndex ;
    /**
     * Start of the tag/value list, or -1 when no frame is loaded; findTag and lpFirst begin here
     * and lpPrev stops here.
     */
    int tagIndex ;
    /**
     * Offset of the next pair lpNext will read, which is just past the pair most recently
     * returned.
     */
    int currIndex ;
    DomainString name ;
    DBControl dbControl;

    /**
     * Starts with no frame loaded, so the first loadPrimitive call treats even a relative path as
     * absolute.
     */
    public DBLPrimitive(DBControl dbControl){
        this.dbControl  =   dbControl ;
        frame=new DBHandle() ;
        tagIndex=-1 ;
    }

    /**
     * The frame buffers are shared by reference, while frame and name get new objects built from
     * the source.
     */
    public DBLPrimitive(DBLPrimitive prim){
        dbControl=prim.dbControl ;
        frame=new DBHandle(prim.frame) ;
        fp=prim.fp ;
        mappedCl=prim.mappedCl ;
        unmappedCl=prim.unmappedCl ;
        clIndex=prim.clIndex ;
        tagIndex=prim.tagIndex ;
        currIndex=prim.currIndex ;
        if (prim.name != null) name=new DomainString(prim.name) ;
    }
    /**
     * Returns to the no-frame state; clIndex is left alone, and initPointers recomputes it after
     * the next frame load.
     */
    int reset(){
        frame.reset() ;
        fp=0 ;
        mappedCl=null ;
        unmappedCl=null ;
        tagIndex=-1 ;
        currIndex=-1 ;
        if (name != null) name.reset() ;
        return 0 ;
    }

    /**
     * Resolves path and returns 0 or a TDUtils status. With section true, every component names a
     * frame, and success leaves this primitive on the last one. With section false, the last
     * component is a tag that findTag looks up in the frame reached so far, and its value goes
     * into value. For example, '/a/b/c' with section false loads gateway a, moves to child b and
     * looks up tag c; if c is missing, the starting position is restored.
     */
    public int loadPrimitive(String path,DomainString value,boolean section) throws DomainException{
        int  index=0,status=0;
        boolean absolute=false,loadFromDB=false ;
        int pathLen=path.length();
        // Snapshot of the starting state, restored below whenever the loop ends by break after a
        // frame was loaded.
        DBLPrimitive save=new DBLPrimitive(this) ;
        if (pathLen>0 && path.charAt(index)=='/') {
            absolute=true;
            index++;  //   '/a/b'-->'a/b'
        }
        else if (tagIndex==-1) absolute=true ;
        // Default result, kept when the path has no component at all, such as an empty path or
        // just '/'.
        status=section?TDUtils.STATUS_SECTIONNOTFOUND:TDUtils.STATUS_TAGNOTFOUND;
        while (true){
            if (   index<pathLen
                && path.charAt(index)!='\0'){
                int end=path.indexOf('/',index);
                if (end == -1) {
                    end = pathLen;
                    // When section is false, the last component is a tag, so a one-component path
                    // never loads a frame.
                    if (!section){ //handle scalar or attributes
                        status=findTag(path.substring(index),value);
                        if (status==0) return status ; //find the tag, return success 0
                        break; //not find the tag, return failure
                    }
                }
                status=0;
                if (absolute){
                    // Only the first component of an absolute path reaches here, because absolute
                    // is cleared after each component.
                    reset() ;
                    loadFromDB=true ;    
                    // Fills frame for the gateway named by this component; any non-zero result is
                    // reported as a missing section.
                    status=dbControl.getGateway(path.substring(index,end), frame, null, 2);
                    if (status != 0) {
                        status=TDUtils.STATUS_SECTIONNOTFOUND ;
                        break ;
                    }
                }
                else {
                    // Searches the current frame's child index; findFrame leaves the found entry
                    // in frame.ptr, and frame is then passed to getFrame.
                    status=findFrame(path.substring(index,end));
                    if (status != 0){
                        status=TDUtils.STATUS_SECTIONNOTFOUND ;
                        break ;
                    }
                    loadFromDB=true ;
                    dbControl.getFrame(frame) ; //read it
                }
                // Must follow every frame load, because findFrame and findTag work from the
                // offsets it sets.
                initPointers(); //load fp, name, mappedCl, unmappedCl, clIndex
                // Skips the '/' after the component just handled.
                index=end+1 ;
                absolute=false;
            }
            else {
                if (section){ //section found, keep this lp positioned on it
                    return status ;
                }
                // With section false, this is reached only for an empty path or one ending in '/';
                // after a loaded component status is 0, and the rollback below still runs.
                break;
            }
        }
        // Every other path that touched the DB is undone here: the saved copy holds the frame,
        // the pointers and the tag position the lookup started from.
        if (loadFromDB){
            frame=save.frame ;
            mappedCl=save.mappedCl ;
            unmappedCl=save.unmappedCl ;
            clIndex=save.clIndex ;
            fp=save.fp ;
            name=save.name ;
            tagIndex=save.tagIndex ;
            currIndex=save.currIndex ;
        }
        return status ;
    }

    /**
     * Parses the header at frame.bufIndex: a NUL-terminated name, then fp and a relative offset,
     * each a variable-length number whose byte length EcGetNumber returns in count[0]. For
     * example, a name 'abc' at 100 ends at 103, so ptr becomes 104. If fp takes 2 bytes and an
     * offset of 5 takes 1 byte, ptr becomes 107, clIndex becomes 112, and tagIndex and currIndex
     * both become 108.
     */
    void initPointers(){
        int ptr=frame.bufIndex ;
        int end=ptr;
        if (frame.mappedBuf != null) {
            while (frame.mappedBuf.getByte(end)!='\0') end++;
            name=new  DomainString(frame.mappedBuf,ptr,end-ptr) ;
            ptr=end+1 ;
            int[] count=new int[1] ;
            fp=DomainEcNumber.EcGetNumber(frame.mappedBuf, ptr,count);
            ptr += count[0] ;
            int pos=DomainEcNumber.EcGetNumber(frame.mappedBuf,ptr,count);
            ptr += count[0] ;
            mappedCl=frame.mappedBuf ;
            clIndex=ptr+pos ;
        }
        else {
            while (frame.unmappedBuf[end]!='\0') end++ ;
            name=new  DomainString(frame.unmappedBuf,ptr,end-ptr) ;
            ptr=end+1 ;
            int count[]=new int[1] ;
            fp=DomainEcNumber.EcGetNumber(frame.unmappedBuf, ptr,count);
            ptr += count[0] ;
            int pos=DomainEcNumber.EcGetNumber(frame.unmappedBuf,ptr,count);
            ptr += count[0] ;
            unmappedCl=frame.unmappedBuf ;
            clIndex=ptr+pos ;
        }
        // The byte at ptr is skipped; lpPrev's backward scan relies on it being zero in order to
        // find the first tag.
        currIndex=ptr + 1 ;
        tagIndex=ptr + 1 ;
    }

    /**
     * Scans the tag list from tagIndex, reading each NUL-terminated tag and value, until a match
     * is found or the empty tag that ends the list is reached. The search always restarts at the
     * first pair rather than at currIndex. On a match, currIndex moves past the pair so that
     * lpNext continues with the following one.
     */
    int findTag(String aTag,DomainString value){
        DBFile file=dbControl.getFile(frame.fd) ;
        if (file == null || !file.open) return TDUtils.STATUS_TAGNOTFOUND ;
        if (tagIndex==-1) return TDUtils.STATUS_TAGNOTFOUND ;
        int tmpPos,tmpOldPos ;
        tmpPos=tagIndex ;
        String  tmpTag=null ;
        if (mappedCl != null){
            while (mappedCl.getByte(tmpPos) != 0) {
                for (tmpOldPos=tmpPos;   //get the tag name
                        tmpPos < mappedCl.length()
                        && mappedCl.getByte(tmpPos) !=0;tmpPos+=1 ) ;
                // Mapped tags are turned into text with the platform default charset, while
                // unmapped ones below use the file's encoding.
                tmpTag=new String(mappedCl.getBytes(tmpOldPos,tmpPos-tmpOldPos)) ;
                for (tmpPos += 1, tmpOldPos = tmpPos;    //get the tag value
                        tmpPos < mappedCl.length()
                        && mappedCl.getByte(tmpPos) != 0;
                        tmpPos+=1 ) ;
                // value is set only on a match, and may be null
                if (aTag.equals(tmpTag)) {
                    if (value != null) value.setValue(mappedCl,tmpOldPos,tmpPos-tmpOldPos) ;
                    currIndex=tmpPos+1 ;
                    return 0 ;  //currIndex and value are set
                }
                // Steps over the value's terminating zero to the start of the next tag.
                tmpPos += 1 ;
            }
        }
        else {
            while (   unmappedCl[tmpPos] != 0) {
                for (tmpOldPos=tmpPos;
                        tmpPos < unmappedCl.length
                        && unmappedCl[tmpPos] !=0;tmpPos+=1) ;
                DomainString ds=new DomainString(unmappedCl,tmpOldPos,tmpPos-tmpOldPos);
                ds.decode(dbControl.getFile(frame.fd).getEncoding()) ;
                tmpTag=ds.toString();
                for (tmpPos +=1,tmpOldPos=tmpPos;
                        tmpPos < unmappedCl.length
                        && unmappedCl[tmpPos] != 0;
                        tmpPos+=1 ) ;
                if (aTag.equals(tmpTag)){
                    if (value != null) {
                        value.setValue(unmappedCl,tmpOldPos,tmpPos-tmpOldPos) ;
                        value.decode(dbControl.getFile(frame.fd).getEncoding());
                    }
                    currIndex=tmpPos+1 ;
                    return 0 ;
                }
                tmpPos+=1;
            }
        }
        return TDUtils.STATUS_TAGNOTFOUND ;
     }

    int lpFirstSection(DomainString section) throws DomainException {
        return lpGetRelativeFrame(DBLPrimitive.DbLOAD_CHILD,section);
    }

    int lpNextSection(DomainString section) throws DomainException {
        return lpGetRelativeFrame(DbLOAD_NEXT,section) ;
    }

    int lpPrevSection(DomainString section) throws DomainException{
        return lpGetRelativeFrame(DbLOAD_PREV,section) ;
    }

    int lpLastSection(DomainString section) throws DomainException{
        return lpGetRelativeFrame(DbLOAD_LAST,section) ;
    }

    /**
     * Moves to a neighbouring frame by handing move to findFrame as though it were a child name,
     * then loads and parses that frame and copies its name out. Fails with STATUS_SECTIONNOTFOUND
     * when no frame buffer is loaded yet.
     */
    int lpGetRelativeFrame(String move,DomainString returnSection) throws DomainException{
        if (    (  unmappedCl == null
                && mappedCl==null)
           || findFrame(move) != 0)   return TDUtils.STATUS_SECTIONNOTFOUND ;
        dbControl.getFrame(frame);
        initPointers() ;
        returnSection.setValue(name);
        return 0 ;
    }

    /**
     * Looks up name in the child index at clIndex through ecIndex. It returns ecIndex's non-zero
     * code on failure, or 0 with the entry stored in frame.ptr. When ecIndex flags a branch, the
     * entry leads to a continuation frame: that frame is loaded, its buffer and bufIndex become
     * the index to search, and the lookup repeats there. Returns 3 if the frame's file is not
     * open.
     */
    int findFrame(String name) throws DomainException {
        boolean[] branch=new boolean[1];
        DBFile file=dbControl.getFile(frame.fd);
        if (!file.open)   return 3 ;
        int vp[] = new int[1] ;
        vp[0] = 0 ;
        if ( mappedCl != null) {
            while (true){
                int results = DomainEcUtil.ecIndex(name.getBytes(),mappedCl,clIndex,vp,null,branch);
                if (results != 0) return results ;
                frame.ptr=vp[0];
                // results is always 0 here, so the results == 0 test below always passes.
                if (! branch[0]) return results ;
                if (results == 0) {
                    //follow the branch frame and continue the search there
                    dbControl.getFrame(frame) ;
                    mappedCl=frame.mappedBuf ;
                    clIndex=frame.bufIndex ;
                }
            }
        }
        while (true) {
            // The unmapped index is searched with the name re-encoded for the default charset, and
            // the file's encoding is passed on to ecIndex.
            byte[] localName=EcUtil.getConvertedCharSet( name.getBytes(),Charset.defaultCharset().name());
            int results=DomainEcUtil.ecIndex(localName,unmappedCl,clIndex,vp,null,branch,file.getEncoding()) ;
            if (results != 0) return results ;
            frame.ptr=vp[0];
            if (! branch[0]) return results ;
            if (results == 0) {
                dbControl.getFrame(frame) ;
                unmappedCl=frame.unmappedBuf ;
                clIndex=frame.bufIndex ;
            }
        }
    }

    /**
     * Reads the pair at currIndex into tag and value and moves currIndex past the value's
     * terminating zero; an empty tag at currIndex marks the end of the list. Neither branch
     * decodes the bytes, unlike findTag's unmapped path.
     */
    public int lpNext(DomainString tag,DomainString value) {
        if (   dbControl.list[frame.fd]==null
            || !dbControl.list[frame.fd].open) return TDUtils.STATUS_TAGNOTFOUND ;
        int tmpOld,tmpPos ;
        // A currIndex of 0, or the -1 that reset leaves, is "no position".
        if (currIndex <= 0) {
            return TDUtils.STATUS_TAGNOTFOUND ;
        }
        tmpPos=currIndex ;
        if (mappedCl != null) {
            if (mappedCl.getByte(tmpPos) == 0) {
                return TDUtils.STATUS_TAGNOTFOUND ;
            }
            for (tmpOld=tmpPos;
                    tmpPos < mappedCl.length()
                      && mappedCl.getByte(tmpPos) != 0;
                    tmpPos+=1 ) ;
            tag.setValue(mappedCl,tmpOld,tmpPos-tmpOld);
            for (tmpPos+=1,tmpOld=tmpPos; tmpPos < mappedCl.length()
                                        &&  mappedCl.getByte(tmpPos) !=0
                                        ;tmpPos+=1) ;
            value.setValue(mappedCl,tmpOld,tmpPos-tmpOld) ;
        }
        else {
            if (unmappedCl[tmpPos] == 0) return TDUtils.STATUS_TAGNOTFOUND ;
            for (tmpOld=tmpPos;
                    tmpPos < unmappedCl.length
                    && unmappedCl[tmpPos] != 0;
                    tmpPos+=1 ) ;
            tag.setValue(unmappedCl,tmpOld,tmpPos-tmpOld) ;
            for (tmpPos+=1,tmpOld=tmpPos; tmpPos < unmappedCl.length
                                        && unmappedCl[tmpPos]!=0
                                        ;tmpPos+=1)  ;
            value.setValue(unmappedCl,tmpOld,tmpPos-tmpOld) ;
        }
        currIndex=tmpPos+1 ;
        return 0 ;
    }

    /**
     * Returns the pair before the one last read and sets currIndex to the start of that last-read
     * pair. For example, with pairs a=1 and b=2 from tagIndex 10, two lpNext calls leave currIndex
     * at 18. lpPrev then steps back over "2" and "b" to 14, sets currIndex to 14 and returns a=1.
     */
    public int lpPrev(DomainString tag,DomainString value){
        if (   dbControl.list[frame.fd]==null
            || !dbControl.list[frame.fd].open) return TDUtils.STATUS_TAGNOTFOUND ;
        int tmpPtr,tmpOld,tmpEnd;
        if (   currIndex == 0
            || (tmpPtr=currIndex) == tagIndex )  return  TDUtils.STATUS_TAGNOTFOUND ;
        // currIndex-1 is the last value's terminator, and the two scans below land on the
        // terminator just before that pair's tag.
        tmpPtr-=1;
        if (mappedCl != null){
            while (mappedCl.getByte(--tmpPtr) != 0) ;
            while (mappedCl.getByte(--tmpPtr) != 0) ;
        }
        else {
            while (unmappedCl[--tmpPtr] != 0) ;
            while (unmappedCl[--tmpPtr] != 0) ;
        }
        if ((tmpPtr + 1)==tagIndex){
            return TDUtils.STATUS_TAGNOTFOUND ;  // already at the first entry
        }
        currIndex=tmpPtr+1 ;
        if (mappedCl != null) {
            while (mappedCl.getByte(--tmpPtr) != 0) ;
            tmpOld=tmpPtr+1 ;
            for (tmpEnd=tmpOld;
                    tmpEnd < mappedCl.length()
                     && mappedCl.getByte(tmpEnd) != 0;
                    ++tmpEnd) ;
            value.setValue(mappedCl,tmpOld,tmpEnd-tmpOld) ;
            while (mappedCl.getByte(--tmpPtr) != 0) ;
            tmpOld=tmpPtr+1 ;
            for (tmpEnd=tmpOld;
                    tmpEnd < mappedCl.length()
                     && mappedCl.getByte(tmpEnd) != 0;
                    ++tmpEnd) ;
            tag.setValue(mappedCl,tmpOld,tmpEnd-tmpOld) ;
        }
        else {
            while (unmappedCl[--tmpPtr] != 0) ;
            tmpOld=tmpPtr+1 ;
            for (tmpEnd=tmpOld;
                    tmpEnd < unmappedCl.length
                     && unmappedCl[tmpEnd] != 0;
                    ++tmpEnd) ;
            value.setValue(unmappedCl,tmpOld,tmpEnd-tmpOld) ;
            while (unmappedCl[--tmpPtr] != 0) ;
            tmpOld=tmpPtr+1 ;
            for (tmpEnd=tmpOld;
                    tmpEnd < unmappedCl.length
                     && unmappedCl[tmpEnd] != 0;
                    ++tmpEnd) ;
            tag.setValue(unmappedCl,tmpOld,tmpEnd-tmpOld) ;
        }
        return 0 ;
    }

    /**
     * When tagIndex is -1 because nothing is loaded, lpNext's currIndex check makes this call
     * fail.
     */
    public int lpFirst(DomainString tag,DomainString value){
        currIndex=tagIndex ;
        return lpNext(tag,value);
    }

    /**
     * Walks forward from currIndex, or from tagIndex when currIndex is not on a pair, reading
     * every pair up to the empty tag. tag and value end up holding the last pair, and currIndex is
     * left on the list terminator.
     */
    public int lpLast(DomainString tag,DomainString value){
        if (   dbControl.list[frame.fd]==null
            || !dbControl.list[frame.fd].open) return TDUtils.STATUS_TAGNOTFOUND ;
        int tmpPtr,tmpOld ;
        if (mappedCl != null) {
            tmpPtr = (currIndex > 0 && mappedCl.getByte(currIndex) != 0) ? currIndex : tagIndex ;
            // An empty list, or no frame loaded, gives STATUS_TAGNOTFOUND.
            if (tmpPtr <= 0 || mappedCl.getByte(tmpPtr) == 0) return TDUtils.STATUS_TAGNOTFOUND ;
            while (mappedCl.getByte(tmpPtr) !=0){
                for (tmpOld=tmpPtr;
                     tmpPtr < mappedCl.length() && mappedCl.getByte(tmpPtr) != 0;
                     ++tmpPtr ) ;
                tag.setValue(mappedCl,tmpOld,tmpPtr-tmpOld);
                for (tmpPtr += 1,tmpOld=tmpPtr ;
                    tmpPtr < mappedCl.length() && mappedCl.getByte(tmpPtr) != 0;
                    ++tmpPtr);
                value.setValue(mappedCl,tmpOld,tmpPtr-tmpOld) ;
                currIndex= ++tmpPtr ;
            }
        }
        else {
            tmpPtr = (currIndex > 0 && unmappedCl[currIndex] !=0) ? currIndex : tagIndex;
            if (tmpPtr <= 0 || unmappedCl[tmpPtr] == 0) return TDUtils.STATUS_TAGNOTFOUND ;
            while (unmappedCl[tmpPtr] !=0) {
                for (tmpOld=tmpPtr;
                        tmpPtr < unmappedCl.length && unmappedCl[tmpPtr] != 0;
                        ++tmpPtr) ;
                tag.setValue(unmappedCl,tmpOld,tmpPtr-tmpOld);
                for (tmpPtr += 1,tmpOld=tmpPtr ;
                    tmpPtr < unmappedCl.length && unmappedCl[tmpPtr] != 0;
                    ++tmpPtr);
                value.setValue(unmappedCl,tmpOld,tmpPtr-tmpOld) ;
                currIndex= ++tmpPtr ;
            }
        }
        return 0 ;
    }
}
