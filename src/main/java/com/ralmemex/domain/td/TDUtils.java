package com.ralmemex.domain.td;

/**
 * Status codes returned by the TD methods. STATUS_NORMAL (0) means success, and errors start at
 * 100.
 */
public abstract class TDUtils {
    /* Status return codes */
    public static final int STATUS_NORMAL = 0; /* Normal return */
    public static final int STATUS_PARSEENDMISMATCH = 100; /* Ending section name doesn't match */
    public static final int STATUS_PARSEBADFORMAT = 101; /* Bad nvs file format */
    public static final int STATUS_READEOF = 102; /* EOF seen while reading */
    public static final int STATUS_READENDOFRECORD = 103; /* End of record seen*/
    public static final int STATUS_NOMEMORY = 104; /* Insufficient memory */
    public static final int STATUS_TAGNOTCREATED = 105; /* Name/value sent to find wasn't created */
    public static final int STATUS_TAGNOTFOUND = 106; /* Name/value sent to find wasn't found */
    public static final int STATUS_SECTIONNOTCREATED = 107; /* Section name sent to find wasn't created */
    /**
     * insert() on a parentless section also returns this code, not just failed lookups.
     */
    public static final int STATUS_SECTIONNOTFOUND = 108; /* Section name sent to find wasn't found */
    public static final int STATUS_PATHDOESNOTEXIST = 109; /* Specified path does not exist*/
    public static final int STATUS_READERROR = 110; /*File is not open for reading */
    public static final int STATUS_WRITEERROR = 111; /*File is not open for writing */
    public static final int STATUS_CREATEDPATH = 112; /*Created path */
    public static final int STATUS_BADHANDLE = 113; /*Bad nvs handle */
    public static final int STATUS_BADFUNCTION = 114; /*Invalid opcode*/
    public static final int STATUS_BADIOTYPE = 115; /*Invalid iotype*/
    public static final int STATUS_TABLENOTFOUND = 116; /*Table not found*/
    public static final int STATUS_RENAMEROOT = 117; /*Attempt to rename Root*/
    public static final int STATUS_EXCLUSIVE = 118; /* Exclusive access */
    public static final int STATUS_NOTDEFAULTHANDLE = 119; /* Object handle is not the default handle */
    /**
     * open() checks for this code alone when it decides whether to roll back, so other nonzero
     * results from a file open let the loop continue.
     */
    public static final int STATUS_OPENERROR = 120; /* Error opening one or more files */
    public static final int STATUS_READONLY = 121; /* Attempt to write readonly file device */
    public static final int STATUS_WRITE_RCS = 122; /* Cannot write an RCS file */
    public static final int STATUS_ROOT_REQUIRED = 123;

}
