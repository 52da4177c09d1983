/*
 * Gives callers one load-and-store interface over three backing stores, a resource tree (res), a
 * table file (tbl) and a linked primitive (prm), and routes each call by the type field. Read-only
 * loads of a path that starts with '/', or made while type is DBL_UNKNOWN, choose the store
 * themselves: /RESOURCE paths go to the resource tree, other paths try the primitive and then the
 * table, and the store that answers is kept in type so later First, Next, Last and Previous calls
 * walk the same store until reset clears it. Store methods need setRW(true), and openStore
 * dispatches on type, so setType must come before it. openStore opens the backing file, copying a
 * linked file into a temporary table; closeStore writes changes back, for linked tables optionally
 * under a numbered backup name recorded in the site resource file, and deletes the temporary and
 * lock files.
 */
package com.ralmemex.domain.db;

import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainInteger;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.DomainTable;
import com.ralmemex.domain.ec.EcQuark;
import com.ralmemex.domain.le.LEHandle;
import com.ralmemex.domain.table.TBLConvert;
import com.ralmemex.domain.table.TBLCursor;
import com.ralmemex.domain.table.TBLFile;
import com.ralmemex.domain.table.TBLHandle;
import com.ralmemex.domain.table.TBLTable;
import com.ralmemex.domain.td.TDFile;
import com.ralmemex.domain.td.TDHandle;
import com.ralmemex.domain.td.TDSection;
import com.ralmemex.domain.td.TDTag;
import com.ralmemex.domain.td.TDUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;

public final class DBLHandle
{
  /**
   * Store kinds held in type. DBL_RESOURCE and DBL_RUNTIME dispatch to res, DBL_TABLE to tbl and
   * DBL_LINKED to prm; DBL_UNKNOWN makes a read-only loadPrimitive pick the store from the path,
   * and the other methods have no branch of their own for it.
   */
  public final static int DBL_UNKNOWN = 0;
  public final static int DBL_RESOURCE = 1;
  public final static int DBL_TABLE = 2;
  public final static int DBL_LINKED = 3;
  public final static int DBL_RUNTIME = 4;

  public final static int EXP_NONE = 0;
  public final static int EXP_VOID = 1;
  public final static int EXP_LOGICAL = 2;
  public final static int EXP_INTEGER = 3;
  public final static int EXP_STRING = 4;
  public final static int EXP_FLOAT = 5;
  public final static int EXP_CODE = 6;
  public final static int EXP_DATE = 7;
  public final static int EXP_CURRENCY = 8;
  public final static int EXP_FLOGICAL = 9;
  public final static int EXP_STRUCT = 10;
  public final static int EXP_REFERENCE = 11;
  public final static int EXP_BIT = 12;
  public final static int EXP_ENUM = 13;
  public final static int EXP_TABLE = 14;
  public final static int EXP_CURSOR = 15;
  public final static int EXP_ARRAY = 16;
  public final static int EXP_BITMEMBER = 17;
  public final static int EXP_PLOGICAL = 18;
  public final static int EXP_TIME = 19;
  public final static int EXP_JUMP = 20;
  public final static int EXP_LIST = 21;
  public final static int EXP_ELEMENT = 22;
  public final static int EXP_FSTRING = 23;
  public final static int EXP_STR_UPTO = 24;
  public final static int EXP_EXTDATE = 25;
  public final static int EXP_EXTTIME = 26;

  public static final int PATH_MAX = 256;

  /**
   * Backing stores, each null until opened or attached: tbl serves DBL_TABLE, res serves
   * DBL_RESOURCE and DBL_RUNTIME, prm serves DBL_LINKED. Their cursor position is what the First,
   * Next, Last and Previous methods move.
   */
  TBLHandle tbl;
  TDHandle res;
  DBLPrimitive prm;
  /**
   * Current section of the control's resource handle, captured when a linked table is opened;
   * closeStore passes it to linkRewriteResource to find where to record a backup PATH.
   */
  TDSection section;

  /**
   * For DBL_RESOURCE, the file closeStore writes back; for a linked table, the original path it is
   * written back to. openStore does not assign it for a plain table, and closeStore treats a null
   * path as meaning a plain table.
   */
  String path;
  /**
   * Temporary table file made by unlink for a linked open; closeStore links it back when saving
   * and then deletes it.
   */
  String tmppath;
  /**
   * One of the DBL_ constants; besides setType and openStore, loadPrimitive changes it when it
   * resolves a root path, and reset clears it on read-only handles.
   */
  int type;
  /**
   * Every store method except openStore, flushStore and closeStore returns STATUS_BADHANDLE while
   * this is false, and only while it is false does loadPrimitive resolve root paths and reset
   * clear type.
   */
  boolean rw;
  /**
   * Wrap limit for numbered backups, parsed from openStore's locale argument; 0 makes closeStore
   * write a linked table back over its own path.
   */
  int backup;
  /**
   * Lock handle set by exclusiveOpen; openStore on failure and closeStore delete the lock file at
   * expath only when this is non-null.
   */
  RandomAccessFile exhandle;
  /**
   * Lock-file name, the resolved store name plus ".lck", set by openStore when the open is not
   * shared.
   */
  String expath;
  /**
   * Base name used by linkBackup and written as the ORIGPATH tag; openStore sets it from opath,
   * and linkBackup falls back to its path argument when it is still null.
   */
  String origpath;
  
  DBControl dbControl;

  /**
   * Starts with a fresh DBLPrimitive on the control, so read-only root loads can try the linked
   * primitive first; setPrimitive replaces it.
   */
  public DBLHandle(
      DBControl _dbControl)
  {
    dbControl = _dbControl;
    prm = new DBLPrimitive(dbControl);
  }

  public void setPrimitive(
      DBLPrimitive _prm)
  {
    prm = _prm;
  }

  public void setType(
      int _type)
  {
    type = _type;
  }

  public void setRW(
      boolean _rw)
  {
    rw = _rw;
  }

  /**
   * Drops only the table reference; res and prm stay attached.
   */
  public void deleteHandle()
  {
    tbl = null;
  }

  public boolean getRW()
  {
    return rw;
  }

  /**
   * Reads one tag through loadPrimitive as a tag lookup, copying its value into localValue when
   * found; the store that answered stays in type for the iteration methods.
   */
  public int load(
      String tag,
      DomainString localValue,
      int type)
      throws DomainException
  {
    return loadPrimitive(tag, localValue, false);
  }

  /**
   * Positions the chosen store at a section with no value copied; createTableCopy uses it before
   * looking for the section's table.
   */
  public int loadSection(
      String sectionName)
      throws DomainException
  {
    return loadPrimitive(sectionName, null, true);
  }

  /**
   * Resolves which store answers path, then finds the tag or section there, returning 0 on success
   * or the store's status.
   */
  public int loadPrimitive(
      String path,
      DomainString localValue,
      boolean isSection)
      throws DomainException
  {
    int status = 0;

    // Resolution happens only for read-only handles, and only when the path is absolute or no
    // store has been chosen yet; a relative path on a resolved handle goes straight to the switch
    // and reuses the current store.
    boolean root = (!rw && ((path.length() > 0 && path.charAt(0) == '/')
        || (type == DBL_UNKNOWN)));

    // Upper-casing after the root test lets a lower-case "/resource/..." match the prefix below,
    // and every store sees the path in upper case.
    path = path.toUpperCase();

    if (root)
    {
      if (!path.startsWith("/RESOURCE"))
      {
        // tag table
        if (prm != null)
        {
          // The primitive is asked first, so when both it and the table know the path the
          // primitive wins and type becomes DBL_LINKED.
          status = prm.loadPrimitive(path, localValue, isSection);

          if (status == 0)
          {
            type = DBL_LINKED;

            return status;
          }
        }

        // The table is tried only after the primitive fails or is absent; success switches type to
        // DBL_TABLE.
        if (tbl != null)
        {
          if (isSection)
          {
            status = tbl.findSection(path, 0, null);
          }
          else
          {
            status = tbl.findTag(path, localValue);
          }

          if (status == 0)
          {
            type = DBL_TABLE;

            return status;
          }
        }

        // Neither store found it; type is left unchanged, so a handle still at DBL_UNKNOWN
        // resolves again on the next call.
        return (isSection ? TDUtils.STATUS_SECTIONNOTFOUND : TDUtils.STATUS_TAGNOTFOUND);
      }

      type = DBL_RESOURCE;
      // Example: "/resource/a/b" becomes "/RESOURCE/A/B", type becomes DBL_RESOURCE and the
      // resource tree is searched for "/A/B".
      path = path.substring("/RESOURCE".length());

      // The resource handle is attached lazily to the control's tree the first time a /RESOURCE
      // path is read.
      if (res == null)
      {
        attachTDFile();
      }
    }
    
    // Non-root calls dispatch on the current type; for example a read-write handle with type
    // DBL_UNKNOWN skips resolution and ends in the default branch.
    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        if (isSection)
        {
          status = res.setPositionToPath(path, false, null);
        }
        else
        {
          TDTag[] tagArr = new TDTag[1];
          status = res.findTag(path, tagArr);
          if (status == 0 && localValue != null)
          {
            localValue.setValue(tagArr[0].getValue());
          }
        }
        break;

      case DBL_TABLE:
        if (tbl != null)
        {
          if (isSection)
          {
            status = tbl.findSection(path, 0, null);
          }
          else
          {
            status = tbl.findTag(path, localValue);
          }
        }
        else
        {
          status = TDUtils.STATUS_BADHANDLE; // Resource lost for no reason (null main file)
        }
        break;

      case DBL_LINKED:
        status = prm.loadPrimitive(path, localValue, isSection);
        break;

      default:
        status = 14; // Target Does Not Exist
    }

    return status;
  }

  /**
   * Advances the current store's tag cursor and copies the tag's name and, when value is non-null,
   * its value. It must follow a loadPrimitive, loadSection or loadFirst that set type and
   * position; the First, Last and Previous variants below follow the same pattern.
   */
  public int loadNext(
      DomainString tag,
      DomainString value)
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDTag[] tagArr = new TDTag[1];
        status = res.getNextTag(tagArr);
        if (status == 0)
        {
          tag.setValue(tagArr[0].getName());
          if (value != null)
          {
            value.setValue(tagArr[0].getValue());
          }
        }
        else
        {
          // On the resource store a failed step clears the outputs, while the table branch writes
          // them only on success and otherwise leaves them as they were.
          tag.reset();
          if (value != null)
          {
            value.reset();
          }
        }
        break;

      case DBL_TABLE:
        status = tbl.nextTag();
        if (status == 0)
        {
          tbl.thisTag(tag, value);
        }
        break;

      case DBL_LINKED:
        status = prm.lpNext(tag, value);
        break;

      default:
        status = TDUtils.STATUS_TAGNOTFOUND;
    }

    return status;
  }

  /**
   * Moves to the first tag of the current section; see loadNext for the output rules.
   */
  public int loadFirst(
      DomainString tag,
      DomainString value)
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDTag[] tagArr = new TDTag[1];
        status = res.getFirstTag(tagArr);
        if (status == 0)
        {
          tag.setValue(tagArr[0].getName());
          if (value != null)
          {
            value.setValue(tagArr[0].getValue());
          }
        }
        else
        {
          tag.reset();
          if (value != null)
          {
            value.reset();
          }
        }
        break;

      case DBL_TABLE:
        status = tbl.firstTag();
        if (status == 0)
        {
          tbl.thisTag(tag, value);
        }
        break;

      case DBL_LINKED:
        status = prm.lpFirst(tag, value);
        break;

      default:
        status = TDUtils.STATUS_TAGNOTFOUND;
    }

    return status;
  }

  /**
   * Moves to the last tag of the current section; see loadNext for the output rules.
   */
  public int loadLast(
      DomainString tag,
      DomainString value)
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDTag[] tagArr = new TDTag[1];
        status = res.getLastTag(tagArr);
        if (status == 0)
        {
          tag.setValue(tagArr[0].getName());
          if (value != null)
          {
            value.setValue(tagArr[0].getValue());
          }
        }
        else
        {
          tag.reset();
          if (value != null)
          {
            value.reset();
          }
        }
        break;

      case DBL_TABLE:
        status = tbl.lastTag();
        if (status == 0)
        {
          tbl.thisTag(tag, value);
        }
        break;

      case DBL_LINKED:
        status = prm.lpLast(tag, value);
        break;

      default:
        status = TDUtils.STATUS_TAGNOTFOUND;
    }

    return status;
  }

  /**
   * Steps back one tag; see loadNext for the output rules.
   */
  public int loadPrevious(
      DomainString tag,
      DomainString value)
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDTag[] tagArr = new TDTag[1];
        status = res.getPrevTag(tagArr);
        if (status == 0)
        {
          tag.setValue(tagArr[0].getName());
          if (value != null)
          {
            value.setValue(tagArr[0].getValue());
          }
        }
        else
        {
          tag.reset();
          if (value != null)
          {
            value.reset();
          }
        }
        break;

      case DBL_TABLE:
        status = tbl.prevTag();
        if (status == 0)
        {
          tbl.thisTag(tag, value);
        }
        break;

      case DBL_LINKED:
        status = prm.lpPrev(tag, value);
        break;

      default:
        status = TDUtils.STATUS_TAGNOTFOUND;
    }

    return status;
  }

  /**
   * Steps to the next section and copies its name; unlike the tag methods, the resource and table
   * branches leave sectionName unchanged on failure.
   */
  public int loadNextSection(
      DomainString sectionName)
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDSection[] sectArr = new TDSection[1];
        status = res.getNextSection(sectArr);
        if (status == 0)
        {
          sectionName.setValue(sectArr[0].getName());
        }
        break;

      case DBL_TABLE:
        status = tbl.nextSection();
        if (status == 0)
        {
          tbl.thisSection(sectionName);
        }
        break;

      case DBL_LINKED:
        status = prm.lpNextSection(sectionName);
        break;

      default:
        status = TDUtils.STATUS_SECTIONNOTFOUND;
    }

    return status;
  }

  /**
   * First section; same output rule as loadNextSection.
   */
  public int loadFirstSection(
      DomainString sectionName)
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDSection[] sectArr = new TDSection[1];
        status = res.getFirstSection(sectArr);
        if (status == 0)
        {
          sectionName.setValue(sectArr[0].getName());
        }
        break;

      case DBL_TABLE:
        status = tbl.firstSection();
        if (status == 0)
        {
          tbl.thisSection(sectionName);
        }
        break;

      case DBL_LINKED:
        status = prm.lpFirstSection(sectionName);
        break;

      default:
        status = TDUtils.STATUS_SECTIONNOTFOUND;
    }

    return status;
  }

  /**
   * Previous section; same output rule as loadNextSection.
   */
  public int loadPrevSection(
      DomainString sectionName)
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDSection[] sectArr = new TDSection[1];
        status = res.getPrevSection(sectArr);
        if (status == 0)
        {
          sectionName.setValue(sectArr[0].getName());
        }
        break;

      case DBL_TABLE:
        status = tbl.prevSection();
        if (status == 0)
        {
          tbl.thisSection(sectionName);
        }
        break;

      case DBL_LINKED:
        status = prm.lpPrevSection(sectionName);
        break;

      default:
        status = TDUtils.STATUS_SECTIONNOTFOUND;
    }

    return status;
  }

  /**
   * Last section; same output rule as loadNextSection.
   */
  public int loadLastSection(
      DomainString sectionName)
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDSection[] sectArr = new TDSection[1];
        status = res.getLastSection(sectArr);
        if (status == 0)
        {
          sectionName.setValue(sectArr[0].getName());
        }
        break;

      case DBL_TABLE:
        status = tbl.lastSection();
        if (status == 0)
        {
          tbl.thisSection(sectionName);
        }
        break;

      case DBL_LINKED:
        status = prm.lpLastSection(sectionName);
        break;

      default:
        status = TDUtils.STATUS_SECTIONNOTFOUND;
    }

    return status;
  }

  /**
   * Rewinds the current store to its root; on a read-only handle it also clears type, so the next
   * load resolves the store again from its path. storeReset is the read-write counterpart that
   * keeps type.
   */
  public int reset()
      throws DomainException
  {
    int status = 0;

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        status = res.seekToRoot();
        break;

      case DBL_TABLE:
        status = tbl.resetSection();
        break;

      case DBL_LINKED:
        status = prm.reset();
        break;

      default:
        status = 0;
    }

    // Read-write handles keep their store, since their type comes from setType and openStore
    // rather than from path resolution.
    if (!rw)
    {
      type = DBL_UNKNOWN;
    }

    return status;
  }

  /**
   * Closes the shared files of a section in the resource tree, then, unless reopen is set, drops
   * all three store references. A section whose user data is 0 reports STATUS_SECTIONNOTFOUND, and
   * any failure returns before the references are dropped.
   */
  public int closeLoad(
      String sectionName,
      boolean reopen)
  {
    if (sectionName != null)
    {
      if (res == null)
      {
        return TDUtils.STATUS_BADHANDLE; // Resource lost for no reason (deleted an open section).
      }
      int status = res.setPositionToPath(sectionName, false, null);
      if (status == 0)
      {
        TDSection sect = res.getSection();

        if (sect.getUserData() != 0)
        {
          status = sect.sharedCloseFiles(dbControl);
        }
        else
        {
          status = TDUtils.STATUS_SECTIONNOTFOUND;
        }
      }

      if (status != 0)
      {
        return status;
      }
    }

    if (!reopen)
    {
      if (tbl != null)
      {
        tbl = null;
      }
      if (res != null)
      {
        res = null;
      }
      if (prm != null)
      {
        prm = null;
      }
    }

    return 0;
  }

  /**
   * Opens the shared files of a section in the resource tree, attaching res to the control's tree
   * first if needed. A null sectionName does nothing and returns 0; a section that is missing or
   * has user data 0 returns STATUS_SECTIONNOTFOUND, after dropping the handles unless reopen is
   * set.
   */
  public int openLoad(
      String sectionName,
      boolean reopen)
      throws DomainException
  {
    int status;

    if (sectionName != null)
    {
      if (res == null)
      {
        attachTDFile();
      }
      status = res.setPositionToPath(sectionName, false, null);
      if (status == 0)
      {
        TDSection sect = res.getSection();

        if (sect.getUserData() != 0)
        {
          status = sect.sharedOpenFiles(dbControl);
          if (status != 0)
          {
            // On an open failure the handles are dropped whatever reopen says, and the open status
            // is returned.
            closeLoad(null, false);
          }

          return status;
        }
      }

      if (!reopen)
      {
        closeLoad(null, false);
      }
      return TDUtils.STATUS_SECTIONNOTFOUND;
    }

    return 0;
  }

  /**
   * Writes a tag, replacing any tag of the same name. The resource branch deletes the old tag and
   * adds a new one, while the table branch calls updateTag on the tag just found and adds a new
   * tag only when none exists.
   */
  public int store(
      String name,
      String value)
      throws DomainException
  {
    DomainString tmpvalue = new DomainString();
    DomainString local = new DomainString();
    int status;

    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
      {
        // With create set, setPositionToPath moves to the containing section, creating missing
        // sections, and writes into local the tag name to use in it.
        status = res.setPositionToPath(name, true, local);
        TDTag[] tag = new TDTag[1];
        status = res.findTag(local.toString(), tag);
        if (status == 0)
        {
          // storeInsert skips this delete, which is the difference between the two methods on this
          // store.
          res.deleteTag();
        }
        return res.newTag(local.toString(), value, tag);
      }

      case DBL_TABLE:
      {
        // A name with '/' goes through findSection (mode 3, as in storeInsert), which positions
        // the table and fills local with the tag name looked up next; a plain name is used as the
        // tag in the current section.
        if (name.indexOf('/') != -1)
        {
          status = tbl.findSection(name, 3, local);
          if (status != 0)
          {
            return status;
          }
        }
        else
        {
          local.setValue(name);
        }
        status = tbl.findTag(local.toString(), tmpvalue);
        if (status == 0)
        {
          return tbl.updateTag(value);
        }
        else
        {
          return tbl.newTag(local.toString(), value, false);
        }
      }

      default:
        return TDUtils.STATUS_BADHANDLE;
    }
  }

  /**
   * Adds a tag without first looking for one of the same name. The table branch passes true to
   * newTag where store passes false.
   */
  public int storeInsert(
      String name,
      String value)
      throws DomainException
  {
    DomainString local = new DomainString();
    int status;

    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
      {
        status = res.setPositionToPath(name, true, local);
        // 112: a section of the path was created, and the tag goes into it
        if (status != 0 && status != TDUtils.STATUS_CREATEDPATH)
        {
          return status;
        }
        TDTag[] tag = new TDTag[1];
        return res.newTag(local.toString(), value, tag);
      }

      case DBL_TABLE:
      {
        if (name.indexOf('/') != -1)
        {
          status = tbl.findSection(name, 3, local);
          if (status != 0)
          {
            return status;
          }
        }
        else
        {
          local.setValue(name);
        }
        return tbl.newTag(local.toString(), value, true);
      }

      default:
        return TDUtils.STATUS_BADHANDLE;
    }
    
  }

  /**
   * Makes a section current, creating it if absent. The table branch does both through findSection
   * mode 1; types other than resource, runtime and table return STATUS_BADHANDLE.
   */
  public int storeSection(
      String sectionName)
      throws DomainException
  {
    int status = 0;

    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDSection[] section = new TDSection[1];
        status = res.findSection(sectionName, section);
        if (status != 0)
        {
          return res.newSection(sectionName, section);
        }
        // An existing section is left untouched and becomes current, as in the table branch.
        return status;

      case DBL_TABLE:
        if (tbl != null)
        {
          status = tbl.findSection(sectionName, 1, null);
        }
        else
        {
          status = TDUtils.STATUS_BADHANDLE;
        }
        return status;
    }

    return TDUtils.STATUS_BADHANDLE;
  }

  /**
   * On the resource store the section is inserted without a check for an existing one of that
   * name; the table branch uses findSection mode 4.
   */
  public int storeSectionInsert(
      String sectionName)
      throws DomainException
  {
    int status = 0;

    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        TDSection section = new TDSection(sectionName);
        return res.insertSection(section);

      case DBL_TABLE:
        if (tbl != null)
        {
          status = tbl.findSection(sectionName, 4, null);
        }
        else
        {
          status = TDUtils.STATUS_BADHANDLE;
        }
        return status;
    }

    return TDUtils.STATUS_BADHANDLE;
  }

  /**
   * Finds the named section to make it current, then deletes that current section; a lookup
   * failure is returned and nothing is deleted.
   */
  public int storeSectionDelete(
      String old)
      throws DomainException
  {
    int status = 0;

    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
      {
        TDSection[] section = new TDSection[1];
        status = res.findSection(old, section);
        if (status != 0)
        {
          return status;
        }
        return res.deleteSection();
      }

      case DBL_TABLE:
        status = tbl.findSection(old, 0, null);
        if (status != 0)
        {
          return status;
        }
        return tbl.deleteSection();
    }

    return TDUtils.STATUS_BADHANDLE;
  }

  /**
   * Deletes a tag. The resource branch finds it first and deletes the current tag, while the table
   * branch passes the name to deleteTag directly.
   */
  public int storeDelete(
      String old)
      throws DomainException
  {
    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
      {
        TDTag[] tag = new TDTag[1];
        int status = res.findTag(old, tag);
        if (status != 0)
        {
          return (status);
        }
        return res.deleteTag();
      }

      case DBL_TABLE:
        return tbl.deleteTag(old);
    }

    return TDUtils.STATUS_BADHANDLE;
  }

  /**
   * Renames a section by finding it and renaming the current one; lookup failures are returned
   * unchanged.
   */
  public int storeSectionRename(
      String old,
      String newName)
      throws DomainException
  {
    int status = 0;

    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
      {
        TDSection[] section = new TDSection[1];
        status = res.findSection(old, section);
        if (status != 0)
        {
          return status;
        }
        return res.renameSection(newName);
      }

      case DBL_TABLE:
        if (tbl != null)
        {
          status = tbl.findSection(old, 0, null);
          if (status == 0)
          {
            status = tbl.renameSection(newName);
          }
        }
        else
        {
          status = TDUtils.STATUS_BADHANDLE;
        }

        return status;
    }

    return TDUtils.STATUS_BADHANDLE;
  }

  /**
   * Renames a tag by finding it and renaming the current one on either store.
   */
  public int storeRename(
      String old,
      String newName)
      throws DomainException
  {
    DomainString value = new DomainString();
    int status = 0;

    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
      {
        TDTag[] tag = new TDTag[1];
        status = res.findTag(old, tag);
        if (status != 0)
        {
          return (status);
        }
        // renameResetTag gets the new name together with the value read by findTag, and this
        // branch returns 0 once the lookup has succeeded.
        res.renameResetTag(newName, tag[0].getValue());
        return 0;
      }

      case DBL_TABLE:
        status = tbl.findTag(old, value);
        if (status != 0)
        {
          return (status);
        }
        return tbl.renameTag(newName);
    }

    return TDUtils.STATUS_BADHANDLE;
  }

  /**
   * Rewinds the store for writing; unlike reset it needs rw and never changes type.
   */
  public int storeReset()
      throws DomainException
  {
    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    switch (type)
    {
      case DBL_RESOURCE:
      case DBL_RUNTIME:
        return res.seekToRoot();

      case DBL_TABLE:
        if (tbl != null)
        {
          return tbl.resetSection();
        }
        else
        {
          return TDUtils.STATUS_BADHANDLE;
        }
    }

    return TDUtils.STATUS_BADHANDLE;
  }

  /**
   * Opens the backing file for writing, by type: DBL_RESOURCE loads a resource file into a private
   * tree, DBL_LINKED copies the file into a temporary table and then continues as DBL_TABLE, and
   * DBL_TABLE opens the table file. When rostatus is set and the open works it returns
   * STATUS_READONLY instead of 0, so a caller that checks for 0 alone sees a read-only success as
   * a failure.
   */
  public int openStore(
      String orig,
      String locale,
      boolean shared,
      String opath,
      int tblsize,
      boolean rostatus)
      throws DomainException
  {
    TBLFile file;
    DomainString str;

    String name;
    int status = 0;
    int rstatus = 0;

    if (orig == null)
    {
      status = TDUtils.STATUS_PATHDOESNOTEXIST;
    }
    else
    {
      // Saved for linkBackup, which derives numbered backup names from it.
      origpath = opath;

      // The second argument is true only for resource files.
      name = dbControl.resolvePathName(orig, (type == DBL_RESOURCE), null);

      // A non-shared open records a lock-file name; the lock file is cleaned up later only if
      // exhandle was set by exclusiveOpen.
      if (!shared)
      {
        expath = name + ".lck";
      }

      switch (type)
      {
        case DBL_RESOURCE:
          // Known resource file names are expanded to their directories by getPartialPath.
          path = getPartialPath(name);
          name = null;
          // The tree gets its own TDFile rather than the control's one used by attachTDFile, so
          // edits go to this tree and reach the file only when closeStore saves.
          res = new TDHandle();
          res.attachFile(TDFile.open(false));
          status = dbControl.openResourceSimple(path, null, res);
          break;

        case DBL_LINKED:
          if (locale != null)
          {
            // A non-numeric locale makes Integer.parseInt throw NumberFormatException.
            backup = Integer.parseInt(locale);
          }
          str = new DomainString();
          // On failure type stays DBL_LINKED and no table is opened.
          status = unlink(name, str);
          tmppath = str.getValue();
          if (status != 0)
          {
            break;
          }
          // From here the handle behaves as a plain table on the temporary file, with path keeping
          // the original for the write-back and section recording the control's current section
          // for linkRewriteResource.
          path = orig;
          name = tmppath;
          type = DBL_TABLE;
          section = dbControl.getTDHandle().getSection();

          // fall through to open the unlinked temporary table

        case DBL_TABLE:
          tbl = new TBLHandle();
          file = new TBLFile(dbControl);
          status = file.open(name, rostatus, tblsize, 32);
          // The read-only status is chosen before the open result is known and is returned only if
          // the open succeeds.
          if (rostatus)
          {
            rstatus = TDUtils.STATUS_READONLY;
          }
          if (status == 0)
          {
            tbl.attachFile(file);
          }
          else
          {
            // A failed open drops the table handle.
            deleteHandle();
          }
          break;

        default:
          name = null;
          status = TDUtils.STATUS_BADHANDLE;
      }
    }

    // On any failure the lock file is removed, but only if an exclusive handle is held.
    if (status != 0 && exhandle != null)
    {
      exclusiveClose();
      new File(expath).delete();
      expath = null;
    }
    return (status == 0 ? rstatus : status);
  }

  /**
   * Flushes the open table file and always returns 0; it reads tbl directly, so it needs a table
   * store.
   */
  public int flushStore()
      throws DomainException
  {
    TBLFile file;

    file = tbl.getTblFile();
    file.flushTbl();
    return 0;
  }

  /**
   * Closes what openStore opened and, when save is set, writes changes back. The DBL_TABLE case
   * falls into the DBL_LINKED case for linked tables, which openStore turned into DBL_TABLE with a
   * non-null path. The lock file is removed at the end only when exhandle is set.
   */
  public int closeStore(
      boolean save)
      throws DomainException
  {
    TBLFile file;
    int status = 0;
    int rstatus = 0;

    switch (type)
    {
      case DBL_RESOURCE:
        if (save)
        {
          // A failed write returns before the tree is closed and before the lock file is removed.
          status = linkWriteResourceFile(path, res.getFile().getRoot());
          if (status != 0)
          {
            return status;
          }
        }
        res.detachFile().close();
        res.deleteHandle();
        path = null;
        break;

      case DBL_TABLE:
        if (tbl == null)
        {
          return TDUtils.STATUS_BADHANDLE;
        }
        file = tbl.detachFile();
        // Flag bit value 2 on the table file makes the close report STATUS_READONLY for a plain
        // table.
        if ((file.getFileFlags() & 2) == 2)
        {
          rstatus = TDUtils.STATUS_READONLY;
        }
        file.close();
        deleteHandle();
        // A null path marks a plain table: with save the result is STATUS_READONLY or 0; without
        // save it returns 114 at once, skipping the lock-file cleanup below.
        if (path == null)
        {
          if (rstatus != 0)
          {
            status = rstatus;
          }
          if (!save)
          {
            return 114;
          }
          break;
        }
        // a linked table falls through to write back and delete the temporary table

      case DBL_LINKED:
        if (save)
        {
          String name;
          // Example with backup 3 and path "data.ctl": linkBackup yields "data1.ctl", the
          // temporary table is linked to that name, and the section's PATH in the site resource is
          // set to it; the file at path is not written in this branch.
          if (backup != 0)
          {
            String orig = linkBackup(path, backup);
            name = dbControl.resolvePathName(orig, false, null);
            status = link(tmppath, name);
            if (status == 0)
            {
              status = linkRewriteResource(section, orig);
            }
          }
          else
          {
            name = dbControl.resolvePathName(path, false, null);
            status = link(tmppath, name);
          }
          // A failed link or rewrite returns before the temporary file is deleted.
          if (status != 0)
          {
            return (status);
          }
          // The file map entry for the written file is removed after a successful link, and the
          // open database files are opened again from the resources, so that they read the file
          // written (under its new name, after a backup).
          DBFile.RemoveFileMap(name);
          if (dbControl.isOpen)
          {
            dbControl.sharedOpen();
          }
        }
        // Reached with or without save, so closing a linked table without saving discards its
        // temporary copy.
        new File(tmppath).delete();
        tmppath = null;
        break;

      case DBL_RUNTIME:
        break;

      default:
        return 7;
    }

    if (exhandle != null)
    {
      exclusiveClose();
      new File(expath).delete();
      expath = null;
    }
    return status;
  }

  /**
   * Maps the three known resource file names to the subdirectory holding each; getPartialPath
   * matches them by exact string equality.
   */
  private String[][] pathlist = { { "dvm.rcs", "kb/" },
      { "dvm_site.rcs", "site/" }, { "dvm_user.rcs", "site/" } };

  /**
   * Returns the full path of a known resource file, or name itself for any other name. Example:
   * "dvm_site.rcs" with a Database/ResourceEdit resource of R gives R + "site/dvm_site.rcs";
   * without that resource the program path built from "site/" and the name is used.
   */
  String getPartialPath(
      String name)
  {
    String[] rootPath = new String[1];

    for (int i = 0; i < pathlist.length; i++)
    {
      if (pathlist[i][0].equals(name))
      {
        String path;

        if (dbControl.getResource("Database/ResourceEdit", rootPath,
            null))
        {
          path = rootPath[0] + pathlist[i][1] + name;
        }
        else
        {
          path = dbControl.getProgramPath(pathlist[i][1], name, false);
        }

        return path;
      }
    }
    return name;
  }

  /**
   * Opens fileName read-write, which creates it if needed, and keeps the handle in exhandle for
   * openStore and closeStore to test. Any IOException, including a file that cannot be created,
   * yields false.
   */
  public boolean exclusiveOpen(
      String fileName)
  {
    try
    {
      exhandle = new RandomAccessFile(fileName, "rw");
      if (exhandle != null)
      {
        return true;
      }

      return false;
    }
    catch (IOException ex)
    {
      try
      {
        if (exhandle != null)
        {
          exhandle.close();
        }
      }
      catch (IOException e)
      {
      }

      return false;
    }
  }

  public void exclusiveClose()
  {
  }

  /**
   * Opens the table stored under a section and attaches a new cursor to table. A table that
   * already has a cursor is refused with STATUS_BADHANDLE; a null or empty tablePath uses the
   * current position instead of loading a section.
   */
  public int loadTable(
      String tablePath,
      DomainTable table)
      throws DomainException
  {
    if (table.getTblCursor() != null)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    if ((tablePath != null) && (tablePath.length() != 0))
    {
      // This may resolve the store and change type, which decides the branch below.
      int status = loadPrimitive(tablePath, null, true);
      if (status != 0)
      {
        return status;
      }
    }

    switch (type)
    {
      case DBL_TABLE:
        TBLTable[] tableArr = new TBLTable[1];
        int status = tbl.getSectionTable(tableArr, true);
        if (status != 0)
        {
          return status;
        }

        if (tableArr[0] == null)
        {
          return TDUtils.STATUS_TABLENOTFOUND;
        }
        table.setTblCursor(new TBLCursor(tableArr[0], null));
        return 0;

      case DBL_LINKED:
        // An fp of 0 gives STATUS_TABLENOTFOUND; otherwise the connection uses the primitive
        // frame's fd and that fp.
        if (prm.fp == 0)
        {
          return TDUtils.STATUS_TABLENOTFOUND;
        }
        TBLTable[] tableArr2 = new TBLTable[1];
        status = TBLHandle.dbConnect(dbControl ,prm.frame.fd, prm.fp, tableArr2);
        if (status != 0)
        {
          return status;
        }
        table.setTblCursor(new TBLCursor(tableArr2[0], null));
        return 0;

      default:
        return TDUtils.STATUS_TABLENOTFOUND;
    }
  }

  /**
   * Exposes the same fp that loadTable tests for a linked table.
   */
  public int DbLoadTableFP()
  {
    return prm.fp;
  }

  public static void main(
      String[] args)
  {
  }

  /**
   * Creates a temporary singular .tbl file from the content of the file
   * pointed to by path in absolute or relative path format.
   *
   * @param path file to create singular tbl for
   * @param result detached path of created singular tbl file
   * @return status, 0 for success
   */
  int unlink(
      String path,
      DomainString result)
  {
    int rc = 0;
    File tbl = null;

    try
    {
      // With a null suffix and directory the file gets the ".tmp" suffix in the system temporary
      // directory, and it already exists as an empty file before conversion fills it.
      tbl = File.createTempFile("dvm", null, null);
      // When conversion fails, the temporary file is deleted and result is left unchanged. When
      // createTempFile throws, the result is 7.
      rc = TBLConvert.convertCtlToTbl(path, tbl);
      if (rc != 0)
      {
        tbl.delete();
      }
      else
      {
        result.setValue(tbl.getAbsolutePath());
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      rc = 7; // Disk File Write Error
    }

    return rc;
  }

  /**
   * Converts the content of a tbl file into its linked form.
   *
   * @param tbl fully qualified file path to tbl file
   * @param result fully qualified file path to physical tbl.db tables
   * @return status, 0 for success
   */
  int link(
      String tbl,
      String result)
  {
    // The EcQuark is created once on the control and reused by every later link.
    if (dbControl.getEcQuark() == null)
    {
      dbControl.setEcQuark(new EcQuark());
    }

    return LEHandle.convertTblToCtl(tbl, result, dbControl.getEcQuark());
  }

  /**
   * Generates a backup path name based upon provided maximum.
   * Backup path names are in the format: [filename][number].[extension]
   * where [filename] is the path provided w/out any extension
   * [extension] is the original path's extension
   * [filename][number] will NEVER be greater than [orig filename][max]
   *
   * @param path current path of file, does not have to exist
   * @param max  to wrap at
   * @return the backup string path name
   */
  String linkBackup(
      String path,
      int max)
  {
    // Example with origpath and path both "data.ctl" and max 3: no digit before the dot, so curr
    // becomes 1 and len is 4, giving "data1.ctl". Passing "data1.ctl" back reads 1 from positions
    // 4 to 5 and gives "data2.ctl"; from "data3.ctl", curr 4 exceeds max and wraps to "data1.ctl".
    if (origpath == null)
    {
      origpath = path;
    }

    int origlen = origpath.length();

    // find the index of where the '.' extension starts within path
    int ptr = path.lastIndexOf('.');
    if (ptr == -1)
    {
      ptr = path.length();
    }
    // find the index of where the '.' extension starts within origpath
    int nptr = origpath.lastIndexOf('.');
    if (nptr == -1)
    {
      nptr = origlen;
    }

    int len; // will be the number of non-digit chars between origpath and path
    int curr; // will be the int between origpath and path

    // If path is LONGER than origpath WITH digit, then
    // create backup name from path
    if (path.length() > origlen
        && Character.isDigit(path.charAt(ptr - 1)))
    {
      // find current numeric value
      curr = Integer.parseInt(path.substring(nptr, ptr));
      // The digits are read between origpath's dot position and path's, so path must be origpath
      // with a number inserted before its extension; otherwise Integer.parseInt can throw
      // NumberFormatException.
      len = nptr;
    }
    else
    {
      curr = 0;
      len = ptr;
    }

    // increment current
    curr++;

    // wrap if necessary
    if (curr > max)
    {
      curr = 1;
    }

    return DomainString.format(dbControl.getEnv(), "%.*s%i%s",
        new Object[] { new DomainInteger(len), new DomainString(origpath),
            new DomainInteger(curr),
            new DomainString(path.toCharArray(), ptr, path.length() - ptr) }
        ).toString();
  }

  /**
   * Records newname as the PATH tag of the given section, both in the control's live resource tree
   * and in the site resource file, which is then rewritten. ORIGPATH is added only when missing,
   * so it keeps the first original name. Returns STATUS_WRITE_RCS when getProgramPath gives no
   * site file path.
   */
  int linkRewriteResource(
      TDSection section,
      String newname)
      throws DomainException
  {
    DomainString buffer = new DomainString(512);
    TDHandle handle;
    TDSection[] sectArr;
    TDTag[] tag;
    TDTag[] origtag;
    int status;

    String resFile = dbControl.getProgramPath("site/", "dvm_site.rcs", false);

    if (resFile != null)
    {

      handle = new TDHandle();
      handle.attachFile(TDFile.open(false));

      // A site file that exists but cannot be read is not overwritten.
      status = dbControl.openResourceSimple(resFile, null, handle);
      // A site file that does not exist yet is not an error: the handle stays empty and the file
      // is created by the write below.
      if (status != 0 && new File(resFile).exists())
      {
        handle.detachFile().close();
        return status;
      }

      // Use the active table to get the section's path.
      // This is for relinking tables.
      section.getPathName(buffer, 512);

      // use the dynamic read/write table
      sectArr = new TDSection[1];
      tag = new TDTag[1];
      origtag = new TDTag[1];
      // The section must exist in the live tree; if it does not, the site file is neither changed
      // nor written and that status is returned.
      status = dbControl.getTDHandle().findSection(buffer.toString(), sectArr);
      if (status == 0)
      {
        status = dbControl.getTDHandle().findTag("PATH", tag);
        if (status == 0)
        {
          dbControl.getTDHandle().deleteTag();
        }
        // PATH is replaced by deleting any existing tag and inserting a new one.
        tag[0] = new TDTag("PATH", newname);
        if (tag[0] != null)
        {
          status = dbControl.getTDHandle().insertTag(tag[0]);
        }

        status = dbControl.getTDHandle().findTag("ORIGPATH", origtag);
        if (status != 0)
        {
          dbControl.getTDHandle().newTag("ORIGPATH", origpath, origtag);
        }

        // Tag results are not checked, so only the section lookup decides whether the site file
        // step runs.
        status = 0;
      }
      if (status == 0)
      {
        status = handle.findSection(buffer.toString(), sectArr);
        if (status != 0)
        {
          // The site file may lack the section, so it is created there.
          status = handle.newSection(buffer.toString(), sectArr);
        }
        if (status == 0)
        {
          status = handle.findTag("PATH", tag);
          if (status == 0)
          {
            handle.deleteTag();
          }
          tag[0] = new TDTag("PATH", newname);
          if (tag[0] != null)
          {
            status = handle.insertTag(tag[0]);
          }

          status = handle.findTag("ORIGPATH", origtag);
          if (status != 0)
          {
            handle.newTag("ORIGPATH", origpath, origtag);
          }

          status = 0;
        }
      }

      if (status == 0)
      {
        // The whole site tree is written over the file, not just the changed section.
        status = linkWriteResourceFile(resFile, handle.getFile().getRoot());
      }

      handle.detachFile().close();
      handle.deleteHandle();

      return (status);
    }

    return TDUtils.STATUS_WRITE_RCS;
  }

  /**
   * Writes the tree under root to path as text, replacing any existing file, and returns 0 or 7.
   */
  int linkWriteResourceFile(
      String path,
      TDSection root)
  {
    Writer writer = null;

    try
    {
      // FileWriter empties an existing file before dumpData runs, so the file is replaced as a
      // whole.
      writer = new BufferedWriter(new FileWriter(path));
      root.dumpData(writer, 0);
      writer.close();
    }
    catch (IOException ex)
    {
      try
      {
        if (writer != null)
        {
          writer.close();
        }
      }
      catch (IOException e)
      {
      }
      return 7; // Disk File Write Error
    }

    return 0;
  }

  /**
   * Replaces res with a handle on the control's TDFile, the tree that /RESOURCE loads and openLoad
   * read.
   */
  public void attachTDFile()
  {
    res = new TDHandle();
    res.attachFile(dbControl.getTDFile());
  }

  /**
   * Copies the table under incursor into the current section of this table file and opens the copy
   * through dest. It needs rw and a table store in tbl, refuses a section that already has a
   * table, and returns a status from the copy steps or the final open.
   */
  public int createTableCopy(TBLCursor incursor, String section, DomainTable dest)
  {
    int rc = 0;
    TBLTable outtbl, intbl;
    TBLTable[] tableArr;

    if (!rw)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    if ((section != null) && (section.length() != 0))
    {
      rc = loadSection(section);
      if (rc != 0)
      {
        return rc;
      }
    }

    // make sure table not already present
    tableArr = new TBLTable[1];
    // Called with false to probe for an existing table; the open below passes true.
    rc = tbl.getSectionTable(tableArr, false);
    outtbl = tableArr[0];
    if (outtbl != null)
    {
      // 45 reports an existing table; this check comes before the incursor check, so it wins when
      // both apply.
      return 45;
    }

    // check for valid incursor
    if (incursor == null)
    {
      return TDUtils.STATUS_BADHANDLE;
    }

    intbl = incursor.getTable();

    if (intbl.getLayout() == null)
    {
      // A source table without a layout returns 42 before anything is copied.
      return 42;
    }

    // create the prototypes for table to be copied
    intbl.getFile().TblCopyTablePrototypes(tbl.getTblFile());

    // copy the table
    outtbl = tbl.getTblFile().TblCopyTable(intbl
        .getLayout(), intbl.getNextIndex(), null);

    // register table with current tbl
    rc = outtbl.TblCheckTable();
    // The copy is checked before being attached, so a failed check leaves nothing attached to the
    // section.
    if (rc != 0)
    {
      return rc;
    }
    rc = tbl.TblAttachTable(outtbl);
    outtbl.delete();
    if (rc != 0)
    {
      return rc;
    }

    // open the table
    tableArr = new TBLTable[1];
    // The copy is reopened through the section lookup, as loadTable does, so dest gets a cursor on
    // the attached table.
    rc = tbl.getSectionTable(tableArr, true);
    dest.setTblCursor(new TBLCursor(tableArr[0], null));

    return rc;
  }

}
