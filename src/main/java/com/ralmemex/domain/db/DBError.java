/*
 * Holds fixed int error codes for database failures such as opening, reading, parsing, writing,
 * seeking and memory-mapping a database, or a bad command line or resource.
 */
package com.ralmemex.domain.db;

/*
 *  Database error codes.
 */
final public class DBError
{

    /**
     * The codes run consecutively from 1281 to 1295, and each value is distinct, so one code
     * identifies exactly one failure kind.
     */
    public static final int DBERR_OPENING_DB =              1281;
    public static final int DBERR_READING_DB =              1282;
    public static final int DBERR_UNKNOWN_DB =              1283;
    public static final int DBERR_GATEWAY_NOTFOUND =        1284;
    public static final int DBERR_CACHE_MAX =               1285;
    public static final int DBERR_VERSION =                 1286;
    public static final int DBERR_PARSE_ERROR =             1287;
    public static final int DBERR_PARSE_RESOURCE =          1288;
    public static final int DBERR_OPEN_RESOURCE =           1289;
    public static final int DBERR_CLOSED_DB =               1290;
    public static final int DBERR_WRITE_DB =                1291;
    public static final int DBERR_CMD_LINE =                1292;
    public static final int DBERR_STRIPPED_DB =             1293;
    public static final int DBERR_SEEKING_DB =              1294;
    public static final int DBERR_MEMMAP_DB =               1295;
}
