package com.ralmemex.domain.db;

import com.ralmemex.domain.td.TDSection;
import com.ralmemex.domain.td.TDTag;

import java.util.ArrayList;
import java.util.List;

/**
 * A command-line rule: a switch and the resource tag path its value lands in (DBControl.openResources
 * applies DefaultRules, then the rules of the resource section CmdLine).
 * <p>
 * A rule in the resources is a subsection of CmdLine holding the tags SwitchName,
 * TagPathName, TagValue and Type (a discriminator name), after the setters; the subsection's name
 * is free but unique, since sections of the same name merge. A switch matched alone (IsArg, or
 * IsStickyArg with nothing bound) gives the rule's value, or "1" when it has none.
 * </p>
 */
public final class DBCmdLine
{
    /* Command Line Discriminators */
    public static final String DbSCMD_IsArg        = "IsArg"; /* entire arg corresponds to switch   */
    /**
     * Each string discriminator names the int code with the same suffix; setType(String) matches
     * these literals.
     */
    public static final String DbSCMD_StickyArg    = "StickyArg"; /* value bound to arg: '-rcs=trial'   */
    public static final String DbSCMD_SepArg       = "SepArg"; /* next argv contains the value       */
    public static final String DbSCMD_MultiArg     = "MultiArg"; /* multiple '-i /a -i /b -i /c'       */
    public static final String DbSCMD_IsStickyArg  = "IsStickyArg"; /* Both ways into tag-path index      */
    
    public static final int DbCMD_IsArg        = 0;
    public static final int DbCMD_StickyArg    = 1;
    public static final int DbCMD_SepArg       = 2;
    public static final int DbCMD_MultiArg     = 3;
    public static final int DbCMD_IsStickyArg  = 4;
    
    String switchName;
    String tagPathName;
    String tagValue;
    int type;
    
    public DBCmdLine()
    {
    }
    
    public DBCmdLine (String sname, String tname, String tvalue, int atype)
    {
        switchName = sname;
        tagPathName = tname;
        tagValue = tvalue;
        type = atype;
    }
    
    public void setSwitchName (String name) {
        switchName = name;
    }
    
    public void setTagPathName (String name) {
        tagPathName = name;
    }
    
    public void setTagValue (String value) {
        tagValue = value;
    }

    public void setType (int aType) {
        type = aType;
    }

    /**
     * A name that matches no discriminator leaves the type as it was, and a null name throws
     * NullPointerException.
     */
    public void setType (String name) {
        // These comparisons are case-sensitive.
        if (name.equals(DbSCMD_IsArg)) {
            type = DbCMD_IsArg;
        } else if (name.equals(DbSCMD_StickyArg)) {
            type = DbCMD_StickyArg;
        } else if (name.equals(DbSCMD_SepArg)) {
            type = DbCMD_SepArg;
        } else if (name.equals(DbSCMD_MultiArg)) {
            type = DbCMD_MultiArg;
        } else if (name.equals(DbSCMD_IsStickyArg)) {
            type = DbCMD_IsStickyArg;
        }
    }
    
    /**
     * Matches this rule against args[i].
     * @param value receives the tag value on a match
     * @return the number of arguments taken (0 when the rule does not match), or -1 when a
     * separate value is missing
     */
    int match(String[] args, int i, String[] value)
    {
        String arg = args[i];
        boolean exact = arg.equals(switchName);
        switch (type) {
            case DbCMD_SepArg:
            case DbCMD_MultiArg:
                if (!exact) return 0;
                if (i + 1 >= args.length) return -1;
                value[0] = args[i + 1];
                return 2;
            case DbCMD_StickyArg:
            case DbCMD_IsStickyArg:
                if (arg.startsWith(switchName) && (type == DbCMD_StickyArg || !exact)) {
                    value[0] = arg.substring(switchName.length());
                    return 1;
                }
                // IsStickyArg alone is taken as IsArg
            default:
                if (!exact) return 0;
                value[0] = tagValue != null ? tagValue : "1";
                return 1;
        }
    }

    /**
     * @return the rules held in the subsections of section (none when it is null)
     */
    static List<DBCmdLine> getRules(TDSection section)
    {
        List<DBCmdLine> rules = new ArrayList<DBCmdLine>();
        for (TDSection kid = section != null ? section.getKids() : null; kid != null; kid = kid.getNext()) {
            DBCmdLine rule = new DBCmdLine();
            for (TDTag tag = kid.getTags(); tag != null; tag = tag.getNext()) {
                if (tag.getName().equals("SWITCHNAME")) rule.setSwitchName(tag.getValue());
                else if (tag.getName().equals("TAGPATHNAME")) rule.setTagPathName(tag.getValue());
                else if (tag.getName().equals("TAGVALUE")) rule.setTagValue(tag.getValue());
                else if (tag.getName().equals("TYPE")) rule.setType(tag.getValue());
            }
            if (rule.switchName != null && rule.tagPathName != null) rules.add(rule);
        }
        return rules;
    }

    /*
     * The built-in command line rules
     */
    public static final DBCmdLine[] DefaultRules =
    {
        new DBCmdLine("-g",                          "kernel/gateway",       null,     /* argv          */  DbCMD_SepArg),
        new DBCmdLine("-f",                          "database/file",        null,     /* filename      */  DbCMD_SepArg),
        new DBCmdLine("-kb",                         "database/path",        null,     /* database file */  DbCMD_SepArg),
        new DBCmdLine("-ddb",                        "debug/debugger",       "text",   /* fixed value   */  DbCMD_IsArg),
        new DBCmdLine("-ddb=",                       "debug/debugger",       null,     /* bound value   */  DbCMD_StickyArg),
        new DBCmdLine("-ddbsrcpath",                 "debug/srcpath",        null,     /* srcPath       */  DbCMD_SepArg),
        new DBCmdLine("-ddbsrcpath=",                "debug/srcpath",        null,     /* srcPath       */  DbCMD_StickyArg),
        new DBCmdLine("-ddbjkbpath",                 "debug/jkbpath",        null,     /* jkbPath       */  DbCMD_SepArg),
        new DBCmdLine("-ddbjkbpath=",                "debug/jkbpath",        null,     /* jkbPath       */  DbCMD_StickyArg),
        new DBCmdLine("-rcs",                        "database/rcs",         null,     /* rcs           */  DbCMD_SepArg),
        new DBCmdLine("-rcspath",                    "database/rcspath",     null,     /* rcsPath       */  DbCMD_SepArg),
        new DBCmdLine("-d",                          "debug/level",          null,     /* int value     */  DbCMD_SepArg),
        new DBCmdLine("-e",                          "display/logfile",      null,     /* log file      */  DbCMD_SepArg),
        new DBCmdLine("-dbu",                        "database/OraUser",     null,     /* Ora Account   */  DbCMD_SepArg),
        new DBCmdLine("-dbid",                       "database/OraSessionID",null,     /* Ora Session   */  DbCMD_SepArg),
        new DBCmdLine("-dbcs",                       "database/OraCacheSize",null,     /* Ora Cache     */  DbCMD_SepArg),
        new DBCmdLine("-version",                    "display/version",      null,     /* auxiliary arg */  DbCMD_IsArg),
        new DBCmdLine("-time",                       "display/time",         null,     /* auxiliary arg */  DbCMD_IsArg),
    };
}
