package com.ralmemex.domain.table;

/**
 * The compiler's part of the library example: the layout of its ORDERS table, as a compiled
 * program's prototypes hold it, defined in a table file.
 */
public final class ExampleTables {

    private ExampleTables() {
    }

    /**
     * Each node is a single element (elements 1), chained through next in the order given.
     */
    private static TBLStruct node(int type, int datatype, String name, int length, TBLStruct next) {
        TBLStruct s = new TBLStruct();
        s.type = type;
        s.datatype = datatype;
        s.name = new com.ralmemex.domain.DomainString(name);
        s.length = length;
        s.elements = 1;
        s.next = next;
        return s;
    }

    /**
     * Defines the table ORDERS in the section /ORDERS of the table file at path (made if it does
     * not exist): an order code and a customer of 5 characters and two one-byte integers, the
     * quantity and the unit price, as the generated row class _TX5xX5xI1iI1it reads them, with
     * a unique index BYCODE on the code.
     */
    public static void define(String path) {
        // The column order here is the order in which the generated row class reads the fields.
        // Only the character columns carry a length.
        TBLStruct columns = node(TBLStruct.TblDEFN_COLUMN, 13, "CODE", 5,
                node(TBLStruct.TblDEFN_COLUMN, 13, "CUSTOMER", 5,
                node(TBLStruct.TblDEFN_COLUMN, 1, "QUANTITY", 0,
                node(TBLStruct.TblDEFN_COLUMN, 1, "PRICE", 0, null))));
        TBLStruct layout = node(TBLStruct.TblDEFN_LAYOUT, 0, "_ORDER", 0, null);
        layout.components = columns;
        TBLTable byCode = new TBLTable();
        byCode.tblType = 2;
        byCode.layout = node(TBLStruct.TblDEFN_INDEX, 0, "BYCODE", 0, null);
        byCode.layout.components = node(TBLStruct.TblDEFN_KEY, 0, "CODE", 0, null);
        TBLTable master = new TBLTable();
        master.tblFlags = 8;
        // The master and its index point at each other, and both links are set before the table is
        // copied.
        master.nextIndex = byCode;
        byCode.master = master;

        TBLFile file = new TBLFile(null);
        file.open(path, false, 0, 16);
        TBLHandle handle = new TBLHandle();
        handle.attachFile(file);
        handle.findSection("/ORDERS", 1, null);
        // The table is attached to the section and then the working copy is deleted. The
        // prototypes are set before close so that they go into the file.
        TBLTable table = file.TblCopyTable(layout, byCode, null);
        table.TblCheckTable();
        handle.TblAttachTable(table);
        table.delete();
        file.protos = file.TblCopyTable(layout, null, null);
        file.close();
    }
}
