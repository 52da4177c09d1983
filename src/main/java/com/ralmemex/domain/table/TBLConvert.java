/*
 * Converts a database's sections into a table file. It opens the database and reads its map frame,
 * a list of entries that each hold a section name, a frame address and flags. The prototypes
 * entry, if present, is unpacked first so that its trimmed layout can be copied into the new file.
 * Then every other flagged section is walked depth-first through the load handle, which copies
 * tags, stored tables and child sections into matching output sections. Status codes pass up
 * unchanged, and the first nonzero one stops the run; UnCompactTable is also used on its own to
 * read one stored table.
 */
package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainCursor;
import com.ralmemex.domain.DomainEcNumber;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBError;
import com.ralmemex.domain.db.DBHandle;
import com.ralmemex.domain.td.TDUtils;
import com.ralmemex.domain.db.DBLHandle;

import java.io.File;


public class TBLConvert {

    public static final int TdSTATUS_NORMAL = 0;
    /**
     * Used both as the gateway bit tested in each map entry's flags and as the map number passed
     * to DbFileMapfp and DBHandle.
     */
    public static final int DSL_GATEWAY = 1;
    /**
     * Returned by UnCompactTable when a stored table lists zero pages.
     */
    public static final int Tbl_CONSOLID_ERR = 54;

    DBControl DbControl;
    /**
     * Repointed in turn at the map frame, the prototypes frame and each table frame, so it holds
     * only one position at a time.
     */
    DBHandle fileHandle;
    DBLHandle loadHandle;
    TBLTable proto_table;
    /**
     * OpenInputFile sets exactly one of the two map buffers, depending on which kind the frame
     * came in; mapfIdx is where the map starts within it.
     */
    byte[]  unmappedMapframe;
    DomainByteArrayFileMap mappedMapframe;
    int mapfIdx;
    TBLFile tblfile;
    TBLHandle tblhand;
    DomainCursor cursor;




    /**
     * Returns 0 on success or the first nonzero status from any step, 1282
     * (DBError.DBERR_READING_DB) for a damaged database; the input and output files are closed
     * either way.
     */
    public static int convertCtlToTbl(String inpath, File outFile)
    {
        TBLConvert converter = new TBLConvert();
        int rc;
        try {
            rc = converter.convert(inpath, outFile);
        } catch (DomainException | IndexOutOfBoundsException e) {
            rc = DBError.DBERR_READING_DB;
        }
        if (converter.tblfile != null)
            converter.tblfile.close();
        // closeSimple sets DbControl to null, so the input is closed here only when convert
        // returned before reaching its own CloseInputFile.
        if (converter.DbControl != null)
            converter.CloseInputFile();
        return rc;
    }

    private int convert(String inpath, File outFile)
    {
        // The order matters: ReadProtos reads the map buffer saved by OpenInputFile, and
        // OpenOutputFile needs proto_table from ReadProtos to copy the prototypes into the new
        // file.
        int rc = OpenInputFile(inpath);
        if (rc != 0) return rc;

        rc = ReadProtos();
        if (rc != 0) return rc;

        rc = OpenOutputFile(outFile);
        if (rc != 0) return rc;

        // The map is reread from its start through the saved buffer fields, because ReadProtos
        // repointed fileHandle.
        DomainEcNumber mapPointer; 
        if (mappedMapframe != null)
        	mapPointer = new DomainEcNumber(mappedMapframe, mapfIdx);
        else
        	mapPointer = new DomainEcNumber(unmappedMapframe, mapfIdx);
        // Each entry is one string and two numbers, and all three are read even for skipped
        // entries so the reader stays aligned; the loop stops once at most one byte is left.
        while (mapPointer.getOffset() < mapPointer.getLen()-1) {
            DomainString section = mapPointer.getEcString();
            int fp = mapPointer.getEcNumber();
            int flags = mapPointer.getEcNumber();
            // the prototypes section has already been handled by ReadProtos
            if ((flags & DSL_GATEWAY) != 0) {
                if (section.compareTo("_prototypes_%R") != 0) {
                    // Each section's walk starts from a freshly reset load handle.
                    loadHandle.reset();
                    rc = CvtTraverse(section);
                    if (rc != 0) return rc;
                }
            }
        }

        rc = CloseOutputFile();
        if (rc != 0) return rc;
        return CloseInputFile();
    }

    private int OpenInputFile(String inpath)
    throws DomainException {
        // The database is opened with failOnError false, so its status is taken from getErrorCode
        // instead.
        DbControl = DbOpenSimple(inpath, false);
        int ierror;
        ierror = DbControl.getErrorCode();
        if (ierror != 0) return ierror;

        fileHandle = new DBHandle(DbControl.DbFileMapfp(DSL_GATEWAY), DSL_GATEWAY);
        // A zero map address stops the run with status 53.
        if (fileHandle.getPtr() == 0) return 53;

        // The buffer and index are copied into fields so later readers can restart at the map
        // after fileHandle moves.
        DbControl.getFrame(fileHandle);
        if (fileHandle.getMappedBuf() != null)
        	this.mappedMapframe = fileHandle.getMappedBuf();
        else
        	this.unmappedMapframe = fileHandle.getUnmappedBuf();
        this.mapfIdx = fileHandle.getBufIndex();
        loadHandle = null;

        cursor = new DomainCursor(DbControl);
        // The load status is returned as is, and loadHandle is already set, so CloseInputFile can
        // still close it.
        ierror =  cursor.loadOpen(null, false);
        loadHandle = cursor.getDBLHandle();
        return ierror;
    }

    private int CloseInputFile() {
        int ierror;
        // The load handle is closed before the database it reads from.
        ierror = loadClose();
        closeSimple();
        return ierror;
    }

    private int loadClose() { 
        if (loadHandle != null) {
            int ierror;
            // Clearing the handle makes a second call return STATUS_BADHANDLE instead of closing
            // again.
            ierror = loadHandle.closeLoad(null, false);
            loadHandle = null;
            return ierror;
        }
        return TDUtils.STATUS_BADHANDLE;
    }

    private void closeSimple() {
        DbControl.close();
        DbControl = null;

    }

    private int OpenOutputFile(File outFile) {

        // The output file is created on the same DBControl as the input.
        tblfile  = new TBLFile(DbControl);
        int ierror = tblfile.create(outFile, 0, 0, 16);
        if (ierror != TdSTATUS_NORMAL)
            return ierror;

        tblhand = new TBLHandle();
        tblhand.attachFile(tblfile);
        // When no prototypes section was found, the file gets no protos.
        if (proto_table != null)
            TblProtos();
        return TdSTATUS_NORMAL;
    }

    private int CloseOutputFile() {
        tblfile.close();
        // The file keeps its own copy from TblProtos, so the source table is freed here.
        if (proto_table != null)
            proto_table.delete();
        tblhand = null;
        return TdSTATUS_NORMAL;
    }

    private void CleanProtos() {
        TBLStruct prev = null;
        TBLStruct cur = proto_table.layout;
        // Example: for A(type 0, "x") then B(type 0, "_y") then C(type 1, "z"), A is unlinked and
        // freed, layout becomes B, and B and C are kept.
        while (cur != null)  {
            // drop type-0 entries whose name does not start with '_'
            if ((cur.type == 0) && (cur.name.charAt(0) != '_')) {
                if (prev == null)
                    proto_table.layout = cur.next;
                else
                    prev.next = cur.next;
                // cur advances before dropped is freed, and dropped.next is cleared so delete cannot
                // reach the rest of the list.
                TBLStruct dropped = cur;
                cur = cur.next;
                dropped.next = null;
                dropped.delete();
            }
            else {
                prev = cur;
                cur  = cur.next;
            }
        }
    }

    private void TblProtos() {
        // This runs before the copy so that dropped entries never reach the file.
        CleanProtos();
        // the file holds its own copy of the layout
        tblfile.protos = tblfile.TblCopyTable(proto_table.layout, null, null);
    }

    private int CvtTraverseInternal(DomainString section) {

        // Opens an output section named like the current load section; the parentSection call at
        // the end steps back out of it.
        int ierror = tblhand.newSection(section.toString(), false);
        if (ierror != TdSTATUS_NORMAL)
            return ierror;

        DomainString tag = new DomainString();
        DomainString value = new DomainString();
        ierror = loadHandle.loadFirst(tag, value);
        // Any nonzero status from loadFirst or loadNext ends the tags; it is not treated as an
        // error and is overwritten below.
        while (ierror == TdSTATUS_NORMAL) {
            ierror = tblhand.newTag(tag.toString(), value.toString(), false);
            if (ierror != TdSTATUS_NORMAL)
                return ierror;
            ierror = loadHandle.loadNext(tag, value);
        }

        int tbl;
        // A nonzero table pointer means the section carries a stored table, which is converted
        // after the section's tags.
        if ((tbl = loadHandle.DbLoadTableFP()) != 0) {
            ierror = ConvertTblTable(tbl);
            if (ierror != TdSTATUS_NORMAL)
                return ierror;
        }


        boolean hadkids = false;
        // The section object is reused: each call writes the child's name into it before the
        // recursive call, so the caller's object no longer holds the name it passed in.
        ierror = loadHandle.loadFirstSection(section);
        while (ierror == TdSTATUS_NORMAL) {
            ierror = CvtTraverseInternal(section);
            if (ierror != TdSTATUS_NORMAL)
                return ierror;
            hadkids = true;
            ierror = loadHandle.loadNextSection(section);
        }
        // The load position steps back with ".." only when at least one child was entered.
        if (hadkids)
            loadHandle.loadSection("..");

        // The status of stepping back out of the output section becomes this method's result.
        return tblhand.parentSection();
    }

    private int CvtTraverse(DomainString root) {
        String rootStr = root.toString();
        // The load handle has to be on the root before the recursive walk reads its tags.
        int ierror = loadHandle.loadSection(rootStr);
        if (ierror == TdSTATUS_NORMAL)
            ierror = CvtTraverseInternal(root);
        return ierror;
    }


    private DBControl DbOpenSimple(String filename, boolean failOnError)
    throws DomainException {
        DBControl dbc = new DBControl(null, false, failOnError);
        dbc.openResources(true, null, null);
        dbc.putResource("Database/Path", filename);
        dbc.open();
        return dbc;
    }

    private int ReadProtos() {
        int fp;

        DomainEcNumber mapPointer; 
        if (mappedMapframe != null)
        	mapPointer = new DomainEcNumber(mappedMapframe, mapfIdx);
        else
         	mapPointer = new DomainEcNumber(unmappedMapframe, mapfIdx);

        // Scans the map for the prototypes entry; every other entry is skipped after its address
        // and flags are read.
        while (mapPointer.getOffset() < mapPointer.getLen() - 1) {
            DomainString section = mapPointer.getEcString();
            fp = mapPointer.getEcNumber();
            mapPointer.getEcNumber();
            if (section.compareTo("_prototypes_%R") != 0)
                continue;
            // From here fileHandle no longer points at the map frame, and convert later builds its
            // reader from the saved map buffer fields.
            fileHandle.setPtr(fp);
            DbControl.getFrame(fileHandle);
            // mapPointer now reads the prototypes frame from its start, and the loop is left right
            // after unpacking.
            if (fileHandle.getMappedBuf() != null)
            	mapPointer = new DomainEcNumber(fileHandle.getMappedBuf(), fileHandle.getBufIndex());
            else
            	mapPointer = new DomainEcNumber(fileHandle.getUnmappedBuf(), fileHandle.getBufIndex());
            proto_table = new TBLTable();
            proto_table.tblFlags |= 0x40;
            int rc = proto_table.unCompactStruct(mapPointer, 4, proto_table, null);
            if (rc != 0) return rc;
            rc = proto_table.restoreLinks(proto_table.layout);
            if (rc != 0) return rc;
            break;
        }
        // Success is returned with proto_table still null when the map has no prototypes entry.
        return TdSTATUS_NORMAL;
    }

    /**
     * Converts the stored table at tablePtr and attaches it to the current output section.
     */
    private int ConvertTblTable(int tablePtr) {
        fileHandle.setPtr(tablePtr);
        TBLTable[] tableArray = new TBLTable[1];
        int rc = UnCompactTable(DbControl, fileHandle, tblfile, tableArray);
        if (rc != 0)
            return rc;
        TBLTable master = tableArray[0];
        rc = tblhand.TblAttachTable(master);
        // The master is freed after attaching, whatever the attach returned.
        master.delete();
        return rc;
    }

    /**
     * Reads the stored table whose frame fileHandle points to into tblfile, as a master with its
     * indexes (out[0]); the converter and TBLHandle.dbConnect share it. A stored table frame
     * begins with a table count and a page count, followed by that many table addresses and then
     * that many page addresses.
     */
    static int UnCompactTable(DBControl DbControl, DBHandle fileHandle, TBLFile tblfile, TBLTable[] tableArray) {
        DbControl.getFrame(fileHandle);
        DomainEcNumber reader;
        if (fileHandle.getMappedBuf() != null)
        	reader = new DomainEcNumber(fileHandle.getMappedBuf(), fileHandle.getBufIndex());
        else
        	reader  = new DomainEcNumber(fileHandle.getUnmappedBuf(), fileHandle.getBufIndex());

        int i;

        int tables = reader.getEcNumber();
        int pages  = reader.getEcNumber();
        // Zero pages is rejected before any array is built, while zero tables is allowed and reads
        // no definitions.
        if (pages == 0)
            return Tbl_CONSOLID_ERR;
        int[] tableAddrs = new int[tables];
        int[] pageAddrs = new int[pages];
        // Example: with 2 tables and 3 pages, the frame reads 2, 3, t0, t1, p0, p1, p2.
        for (i = 0; i < tables; i++)
            tableAddrs[i] = reader.getEcNumber();
        for (i = 0; i < pages; i++)
            pageAddrs[i] = reader.getEcNumber();

        int baseOffset = tblfile.TblUnCompactTableStart(tableArray, pages);
        TBLTable master = tableArray[0];
        TBLTable table = master;
        // Definition 0 fills the master itself, and each definition i>0 is passed the table before
        // it: the master for i=1 and master.nextIndex for i=2.
        for (i = 0; i < tables; i++) {
            fileHandle.setPtr(tableAddrs[i]);
            DbControl.getFrame(fileHandle);
            int ierror = tblfile.TblUnCompactTableDefinition(master, table,
                                                             fileHandle.getMappedBuf(), fileHandle.getUnmappedBuf(),
                                                             fileHandle.getBufIndex(), baseOffset, i > 0);
            if (ierror != 0)
                return ierror;
            // each index is linked after the one before
            if (i > 0)
                table = table.nextIndex;
        }

        for (i = 0; i < pages; i++) {
            fileHandle.setPtr(pageAddrs[i]);
            DbControl.getFrame(fileHandle);
            // Pages are numbered from 1, so address i loads page i+1.
            int ierror = tblfile.TblUnCompactTablePage(i+1, baseOffset,
                                                       fileHandle.getMappedBuf(), fileHandle.getUnmappedBuf(), fileHandle.getBufIndex());
            if (ierror != 0)
                return ierror;
        }
        return TdSTATUS_NORMAL;
    }

}
