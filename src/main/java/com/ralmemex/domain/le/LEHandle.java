package com.ralmemex.domain.le;

import com.ralmemex.domain.DomainEcUtil;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.db.DBError;
import com.ralmemex.domain.db.DBLPrimitive;
import com.ralmemex.domain.ec.EcIndex;
import com.ralmemex.domain.ec.EcQuark;
import com.ralmemex.domain.table.TBLConvert;
import com.ralmemex.domain.table.TBLFile;
import com.ralmemex.domain.table.TBLTable;
import com.ralmemex.domain.table.TBLTree;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the control database (the linked, read-only form) of a table file: the inverse of
 * TBLConvert.convertCtlToTbl. DBFile and DBControl read it, DBLPrimitive walks its sections.
 * <p>
 * The format. A number written N# is an Ec number (DomainEcNumber: one byte 0..127, else a byte
 * 0x80 | sign 0x40 | count of following bytes &lt;&lt; 3 | top 3 bits, then the bytes, big-endian);
 * a string is its bytes in the file's encoding, NUL-ended.
 * </p>
 * <pre>
 * Header, at offset 0:
 *    0  4  magic and version: "CTL" 0x01 (a file without it gives DBFile.open 120)
 *    4  4  the map frame's pointer, big-endian
 *    8  .  encoding: the charset name of every name and value, NUL-ended (the table file's)
 * Frames follow the header. A frame pointer is the file offset of the frame, 0 means none; at
 * the pointer stand the length n# of the content, then the n bytes of the content.
 * The frames, in this order:
 *   section frames, depth first (a section, the frames of its table, then its kids), the
 *   top-level sections of the table file in their order; the root section of the table file has
 *   no frame (its own tags are lost)
 *      name\0  fp#  clOff#  0x00  (TAG\0 value\0)*  0x00  cl
 *      fp = the section's table frame, 0 = none; clOff counts from the 0x00 after the numbers;
 *      names and tags as the table file holds them (upper-case); a tag without a name is left out
 *      cl = the index of DomainEcUtil.ecIndex: 0x00 (branch 0, no continuation frames), then the
 *      trie of the keys, in ascending byte order, each to a frame pointer:
 *          the names of the kids (the first of a repeated name; a name with a byte outside
 *          0x04..0x7F cannot be a trie key and is reached by the moves alone),
 *          ":" first kid, "&gt;" next sibling, "&lt;" previous sibling, "&gt;&gt;" last sibling (as
 *          TBLTree.lastSection; itself for the last), ".." parent (none for a top-level section);
 *          a move that leads nowhere has no key
 *   the frames of a section's table, when it has one (TBLFile.TblCompactTable writes their
 *   contents, TBLConvert.UnCompactTable reads them for the converter and TBLHandle.dbConnect):
 *      table frame:  tables# pages# defPtr#&times;tables pagePtr#&times;pages
 *      then one definition frame per table, the master first, then its indexes in order:
 *          flags# type# root# recCount# delCount# chain
 *          the stored definition's numbers (TBLTable); root a page number; chain the layout
 *      then one page frame per page, numbered from 1 in this order (page n is pagePtr n):
 *          the 16-byte page header (TBLPage), the header's row data count of row bytes, the
 *          header's string count of string bytes (the end of the page); the gap between rows
 *          and strings is left out
 *      the pages are those reached from the roots through the lower, forward and branch
 *      child links; every such link (header, last 4 bytes of a branch row) and the root hold
 *      page numbers instead of file offsets, 0 = none; a table without pages (consolidated,
 *      0x800) cannot be read back (54)
 *   the prototypes frame, when the table file has prototypes (TBLFile.TblCompactPrototypes,
 *   read by TBLTable.unCompactStruct and restoreLinks): a chain of their definitions
 *   a chain (TBLTable.compactStruct): count#, then count definitions, each
 *          name\0 sname\0 type# datatype# elements# size# chain
 *      (an empty name is none; size is the length for the datatypes 13, 16 and 21, else the
 *      precision; the chain is the components: one definition for a struct, 11, or bitmask,
 *      17, column; none for such a column of the prototypes whose sname names one of the
 *      prototypes, which restoreLinks links to it again); unCompactStruct's n, 4, is the count of
 *      numbers after the names
 *   the map frame, last; it ends with a 0x00 that is the last byte of the file, so readers that
 *   run to the end of a whole-file buffer (TBLConvert on a mapped file) stop on it
 *      ("_prototypes_%R"\0 fp# 0#)?  (NAME\0 fp# 1#)*  0x00
 *      one entry per top-level section, in order, flag 1 (TBLConvert.DSL_GATEWAY): the gateways;
 *      the prototypes entry, when there is one, comes first, with flag 0
 * </pre>
 * The file is written to a temporary file beside the target and moved onto it, so that readers
 * never see half a database and readers that have the old one open keep it whole.
 */
public final class LEHandle {

    /** "CTL" and the format version 1. */
    public static final int CTL_MAGIC = 0x43544C01;
    /** Header offsets: the map frame pointer, the encoding name. */
    public static final int HDR_MAP = 4;
    public static final int HDR_ENCODING = 8;
    /** The map entry of the prototypes frame. */
    private static final String PROTOTYPES = "_prototypes_%R";

    /**
     * A frame: its content, given the pointers of all frames (at, by frame number).
     */
    private interface Frame {
        byte[] content(int[] at);
    }

    private final List<Frame> frames = new ArrayList<Frame>();
    private final Charset charset;

    private LEHandle(TBLFile file) {
        this.charset = Charset.forName(file.getEncoding());
    }

    /**
     * Converts the table file tbl into the control database ctl.
     *
     * @param quarks the quark table of the link; not used, names are written whole
     * @return 0; 109 when tbl cannot be opened, 1286 (DBError.DBERR_VERSION) when it is not a
     * table file, 1282 (DBERR_READING_DB) when it is damaged, 1291 (DBERR_WRITE_DB) when ctl
     * cannot be written
     */
    public static int convertTblToCtl(String tbl, String ctl, EcQuark quarks) {
        TBLFile file = new TBLFile(null);
        LEHandle le;
        try {
            int rc = file.open(tbl, true, 0, 32);
            if (rc != 0) {
                return rc;
            }
            le = new LEHandle(file);
            TBLTree tree = new TBLTree(file);
            tree.resetSection();
            List<Integer> gateways = tree.firstSection() ? le.kids(tree, -1) : new ArrayList<Integer>();
            int protos = le.prototypes(file);
            le.map(protos, gateways);
        } catch (DomainException | IndexOutOfBoundsException | IllegalArgumentException e) {
            return DBError.DBERR_READING_DB;
        } finally {
            file.close();
        }
        return le.write(new File(ctl));
    }

    /**
     * Adds the frames of the section the tree is on, of its siblings after it and of their kids.
     *
     * @param parent the frame number of their parent, -1 for the top level
     * @return the frame numbers of the sections, in order; the tree is left on the last
     */
    private List<Integer> kids(TBLTree tree, int parent) {
        List<Integer> kids = new ArrayList<Integer>();
        do {
            int prev = kids.isEmpty() ? -1 : kids.get(kids.size() - 1);
            int me = section(tree, parent, prev);
            if (prev >= 0) {
                ((Section) frames.get(prev)).move(DBLPrimitive.DbLOAD_NEXT, me);
            }
            kids.add(me);
        } while (tree.nextSection());
        for (int kid : kids) {
            ((Section) frames.get(kid)).move(DBLPrimitive.DbLOAD_LAST, kids.get(kids.size() - 1));
        }
        return kids;
    }

    /**
     * Adds the frame of the section the tree is on, and of its kids.
     */
    private int section(TBLTree tree, int parent, int prev) {
        Section s = new Section(tree.getSectionName());
        for (boolean more = tree.firstTag(); more; more = tree.nextTag()) {
            if (tree.getTagName().length() > 0) {
                string(s.tags, tree.getTagName());
                string(s.tags, tree.getTagValue());
            }
        }
        int me = add(s);
        s.table = tables(tree);
        s.move(DBLPrimitive.DbLOAD_PARENT, parent);
        s.move(DBLPrimitive.DbLOAD_PREV, prev);
        if (tree.firstSection()) {
            List<Integer> kids = kids(tree, me);
            tree.parentSection();
            s.move(DBLPrimitive.DbLOAD_CHILD, kids.get(0));
            for (int kid : kids) {
                s.move(((Section) frames.get(kid)).name, kid);
            }
        }
        return me;
    }

    /**
     * A section frame.
     */
    private final class Section implements Frame {
        final String name;
        final ByteArrayOutputStream tags = new ByteArrayOutputStream();
        final List<EcIndex> keys = new ArrayList<EcIndex>();
        int table = -1;

        Section(String name) {
            this.name = name;
        }

        /** Adds the key of cl leading to frame number to, if there is one. */
        void move(String key, int to) {
            if (to >= 0) {
                keys.add(new EcIndex(key, to));
            }
        }

        public byte[] content(int[] at) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            string(out, name);
            number(out, table < 0 ? 0 : at[table]);
            number(out, tags.size() + 2);
            out.write(0);
            out.write(tags.toByteArray(), 0, tags.size());
            out.write(0);
            List<EcIndex> pointers = new ArrayList<EcIndex>();
            for (EcIndex key : keys) {
                pointers.add(new EcIndex(key.first, at[(int) key.index]));
            }
            byte[] cl = index(pointers);
            out.write(cl, 0, cl.length);
            return out.toByteArray();
        }
    }

    /**
     * Adds the frames of the table of the section the tree is on: the table frame, then the
     * definitions, then the pages (see the format).
     *
     * @return the frame number of the table frame, or -1 when the section has none
     */
    private int tables(TBLTree tree) {
        final byte[][][] parts = tree.getTblFile().TblCompactTable(tree);
        if (parts == null) {
            return -1;
        }
        final int table = add(null);
        frames.set(table, new Frame() {
            public byte[] content(int[] at) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                number(out, parts[0].length);
                number(out, parts[1].length);
                for (int i = 1; i <= parts[0].length + parts[1].length; i++) {
                    number(out, at[table + i]);
                }
                return out.toByteArray();
            }
        });
        for (byte[][] part : parts) {
            for (byte[] c : part) {
                add(at -> c);
            }
        }
        return table;
    }

    /**
     * Adds the prototypes frame, when the file has prototypes.
     *
     * @return its frame number, or -1
     */
    private int prototypes(TBLFile file) {
        byte[] c = file.TblCompactPrototypes();
        return (c == null) ? -1 : add(at -> c);
    }

    /**
     * Adds the map frame, last.
     */
    private void map(final int protos, final List<Integer> gateways) {
        add(new Frame() {
            public byte[] content(int[] at) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (protos >= 0) {
                    string(out, PROTOTYPES);
                    number(out, at[protos]);
                    number(out, 0);
                }
                for (int gateway : gateways) {
                    string(out, ((Section) frames.get(gateway)).name);
                    number(out, at[gateway]);
                    number(out, TBLConvert.DSL_GATEWAY);
                }
                out.write(0);
                return out.toByteArray();
            }
        });
    }

    private int add(Frame frame) {
        frames.add(frame);
        return frames.size() - 1;
    }

    /**
     * Lays the frames out and writes the file. The length of a frame depends on the pointers it
     * holds, and those on the lengths before them: starting from all pointers 0, the layout is
     * repeated until no pointer moves (lengths only grow with the pointers, so it ends).
     */
    private int write(File ctl) {
        byte[] encoding = charset.name().getBytes(Charset.forName("ISO-8859-1"));
        byte[] header = new byte[HDR_ENCODING + encoding.length + 1];
        TBLTable.putLong(header, 0, CTL_MAGIC);
        System.arraycopy(encoding, 0, header, HDR_ENCODING, encoding.length);
        int[] at = new int[frames.size()];
        byte[][] content = new byte[frames.size()][];
        for (boolean moved = true; moved;) {
            moved = false;
            int pos = header.length;
            for (int i = 0; i < content.length; i++) {
                content[i] = frames.get(i).content(at);
                moved |= at[i] != pos;
                at[i] = pos;
                pos += numberLength(content[i].length) + content[i].length;
            }
        }
        TBLTable.putLong(header, HDR_MAP, at[at.length - 1]);
        File dir = ctl.getAbsoluteFile().getParentFile();
        File tmp = null;
        try {
            tmp = File.createTempFile("dvm", null, dir);
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(header);
                ByteArrayOutputStream length = new ByteArrayOutputStream();
                for (byte[] c : content) {
                    length.reset();
                    number(length, c.length);
                    length.writeTo(out);
                    out.write(c);
                }
            }
            Files.move(tmp.toPath(), ctl.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            if (tmp != null) {
                tmp.delete();
            }
            return DBError.DBERR_WRITE_DB;
        }
    }

    private void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(charset);
        out.write(b, 0, b.length);
        out.write(0);
    }

    /**
     * Writes v as an Ec number, the shortest form DomainEcNumber.EcGetNumber reads.
     */
    public static void number(ByteArrayOutputStream out, int v) {
        if (v >= 0 && v < 0x80) {
            out.write(v);
            return;
        }
        long a = Math.abs((long) v);
        int cnt = 0;
        while (a >= (8L << (8 * cnt))) {
            cnt++;
        }
        out.write(0x80 | (v < 0 ? 0x40 : 0) | (cnt << 3) | (int) ((a >> (8 * cnt)) & 7));
        for (int i = cnt - 1; i >= 0; i--) {
            out.write((int) (a >> (8 * i)));
        }
    }

    private static int numberLength(int v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8);
        number(out, v);
        return out.size();
    }

    /**
     * The index DomainEcUtil.ecIndex reads (branch 0) of keys, each to its index value. Keys
     * that are not all bytes 0x04..0x7F are left out, and of equal keys the first is kept.
     */
    private static byte[] index(List<EcIndex> keys) {
        List<EcIndex> sorted = new ArrayList<EcIndex>();
        for (EcIndex key : keys) {
            if (key.first.length() > 0 && key.first.chars().allMatch(c -> c > DomainEcUtil.EcEOTI && c < 0x80)) {
                sorted.add(key);
            }
        }
        Collections.sort(sorted, new EcIndex());
        for (int i = sorted.size() - 1; i > 0; i--) {
            if (sorted.get(i).first.equals(sorted.get(i - 1).first)) {
                sorted.remove(i);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        node(sorted, 0, sorted.size(), 0, out);
        return out.toByteArray();
    }

    /**
     * A node of the trie over keys[from, to), which share their first depth characters: its
     * leaf (EOTI and the value) when one of them ends here, its key characters, 0x00, then per
     * character a child block (EcSIBLING, the length#, the child node).
     */
    private static void node(List<EcIndex> keys, int from, int to, int depth, ByteArrayOutputStream out) {
        if (from < to && keys.get(from).first.length() == depth) {
            out.write(DomainEcUtil.EcEOTI);
            number(out, (int) keys.get(from++).index);
        }
        List<Integer> starts = new ArrayList<Integer>();
        for (int i = from; i < to; i++) {
            char c = keys.get(i).first.charAt(depth);
            if (i == from || c != keys.get(i - 1).first.charAt(depth)) {
                starts.add(i);
                out.write(c);
            }
        }
        out.write(DomainEcUtil.EcENODE);
        starts.add(to);
        for (int g = 0; g + 1 < starts.size(); g++) {
            ByteArrayOutputStream child = new ByteArrayOutputStream();
            node(keys, starts.get(g), starts.get(g + 1), depth + 1, child);
            out.write(DomainEcUtil.EcSIBLING);
            number(out, child.size());
            out.write(child.toByteArray(), 0, child.size());
        }
    }
}
