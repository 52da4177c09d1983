/*
 * Holds the shared runtime state for domain code: the registered components, the built-in global
 * variables, the display and import/export format strings, a bit set of systems, the notify pair
 * and the current list. Components are registered first; each registration checks a compatibility
 * flag and the component signature, then loads format resources and the component's resource pairs
 * through the DBControl. Frames are called by name: executeFrame walks the components, asks each
 * one's frame index whether the name matches, finds the Java method by reflection and invokes it.
 * LastError is the shared status channel that frame dispatch and setValueFromString reset and then
 * fill with ERROR_ codes.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBLHandle;
import com.ralmemex.domain.ec.EcUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DomainEnvironment {

    /**
     * Status values stored in LastError; in this class only NONE and EMPTYSTR count as success,
     * while NOFRAME, PSTRUCT and TOOBIG are the codes it sets.
     */
    public static final int ERROR_NONE           = 0;
    public static final int ERROR_ASCCONV        = 1;
    public static final int ERROR_TIMECONV       = 2;
    public static final int ERROR_DATECONV       = 3;
    public static final int ERROR_EMPTYSTR       = 4;
    public static final int ERROR_NOFRAME        = 5;
    public static final int ERROR_TOOBIG         = 6;
    public static final int ERROR_WIDTH          = 7;
    public static final int ERROR_PSTRUCT        = 8;
    public static final int ERROR_NODATA         = 9;
    public static final int ERROR_MISMATCH       = 10;
    public static final int ERROR_UNK_INDEX      = 11;

    /**
     * Chooses which index executeFrame asks each component for; attribute frames also force the
     * third parameter type to Object.
     */
    private static final int FRAME_GATEWAY      = 0;
    private static final int FRAME_ATTRIBUTE    = 1;

    // Notify values
    public final static int STATE_BACKUP    = (1 << 0);     // BACKUP  these list entries if not backed up yet that turn
    public final static int STATE_NOTIFY    = (1 << 1);     // NOTIFY Notify method if not NOFRAME
    public final static int STATE_IGNORE    = (1 << 2);     // IGNORE  do not notify
    public final static int STATE_MESSAGE   = (1 << 3);     // MESSAGE  set message
    protected final static int STATE_ENBACKUP  = (1 << 4);  // ENBACKUP (if allowed) input before queue, give as argument, re-backup on top
    protected final static int STATE_AVSAVE    = (1 << 5);  // AVSAVE  similar to ENBACKUP, various items are saved directly, backup before (save for AVAL)
    protected final static int STATE_GLOBAL    = (1 << 6);  // GLOBAL  notification specific to the object attribute is to be backed up
    protected final static int STATE_CLASS     = (1 << 7);  // CLASS  notification specific to the class attribute is to be backed up
    protected final static int KE_STATE_EVENTS = (1 << 8);  // EVENTS  processing events


    // Some resource information
    private static final String KE_RC_PATH  = "Kernel";
    private static final String KE_RC_SHORTDATEDISPLAY  = "ShortDateDisplay";
    private static final String KE_RC_LONGDATEDISPLAY   = "LongDateDisplay";
    private static final String KE_RC_SHORTTIMEDISPLAY  = "ShortTimeDisplay";
    private static final String KE_RC_LONGTIMEDISPLAY   = "LongTimeDisplay";
    private static final String KE_RC_SHORTCURRENCYDISPLAY  = "ShortCurrencyDisplay";
    private static final String KE_RC_LONGCURRENCYDISPLAY   = "LongCurrencyDisplay";
    private static final String IE_RC_PATH      = "Interface";
    private static final String IE_RC_DATEOUT   = "DateOut";
    private static final String IE_RC_DATEIN    = "DateIn";
    private static final String IE_RC_TIMEOUT   = "TimeOut";
    private static final String IE_RC_TIMEIN    = "TimeIn";
    private static final String IE_RC_CURRENCYOUT       = "CurrencyOut";

    protected static final int FLAG_PUTINIT   = (1 << 0);  // Put initialization performed
    protected static final int FLAG_GETINIT   = (1 << 1);  // Get initialization performed
    protected static final int FLAG_LOADINIT  = (1 << 2);  // Load initialization performed

    /**
     * Byte size of the systems bit set, so valid bit numbers run from 0 to 95.
     */
    private static final int KE_MAXSYS  = 12;

    /**
     * rootList is made with the environment; currentList starts as rootList and is only changed
     * through setCurrentList.
     */
    private DomainList rootList;
    private DomainList currentList;

    /**
     * Bit set of the STATE_ flags; setNotify's pair is kept apart in notifyAttrib and notifyValue.
     */
    private int state;
    private int notifyAttrib, notifyValue;

    private DomainCursor input;
    private DomainCursor output;
    private DomainCursor load;

    // Built In System Variables
    protected DomainCode CCP; 
    protected DomainString AttributePrefix;
    /**
     * CCP, AttributePrefix and LastError always fill slots 0 to 2 of the array passed to
     * getGlobalVariables.
     */
    protected DomainInteger LastError;

    /**
     * Signature that later registrations must be compatible with once globalVars exists.
     */
    private String globalVarsSig;
    /**
     * Component-declared globals, captured from the first getGlobalVariables call and handed out
     * to every later caller.
     */
    private List globalVars;
    /**
     * A LinkedList whose order is the lookup order; executeFrame moves a found component to its
     * head.
     */
    private List components;
    /**
     * Next class ID; IDs follow registration order starting at 0.
     */
    private int _classIDCounter;
    private String[] args;
    private DBControl dbControl;
    /**
     * Bit n lives in byte n/8 under mask 128 >> n%8, so bit 0 is the high bit of byte 0.
     */
    private byte[] systems = new byte[KE_MAXSYS];

    /**
     * Constant with the same text as the initial shortDateFormat; resource loading changes the
     * field, not this.
     */
    public static final String dateFormatShort = "%d %b %Y";

    // Default format strings
    private String longDateFormat = "%d %B %Y";
    private String shortDateFormat = "%d %b %Y";
    private String longTimeFormat = "%d %B %Y %H:%M";
    private String shortTimeFormat = "%d %b %Y %H:%M";
    private String dateInFormat = "%m%d%Y";
    private String dateOutFormat = "%m%d%Y";
    private String timeInFormat = "%m%d%Y%oH%oM";
    private String timeOutFormat = "%m%d%Y%H%M";
    private String shortCurrencyFormat = "%n";
    private String longCurrencyFormat = "%i";
    private String currencyOutFormat = "%!+^n";

    // this is just used to keep track of all static
    // domain strings so we don't keep making strings over and over again
    private Map staticDSs = new TreeMap();
  
    // used for setValueFromString method
    static final String DELIMS = "{},\t\r\n";

    /**
     * This is the constructor for DomainEnvironment
     * @param args command line arguments
     * @throws DomainException
     */
    public DomainEnvironment(String[] args) throws DomainException {
        this.args = args;
        components = new LinkedList();
        // The root list gets a back-reference to this environment, and currentList begins as that
        // root.
        rootList = new DomainList(this);
        currentList = rootList;
        CCP = new DomainCode();
        AttributePrefix = new DomainString();
        LastError = new DomainInteger();
        dbControl = new DBControl(this, false, true);
    }

    /**
     * This is the routine which must first be run to register the
     * component.
     * @param isMain Specifies whether database allows saving resources to it.
     */
    public void registerComponent(DomainComponent comp, String[] resourceList, boolean isMain) throws DomainException {
        registerComponent( comp, resourceList, isMain, null);
    }

    /**
     * This is the routine which must first be run to register the
     * component.
     * @param isMain Specifies whether database allows saving resources to it.
     * @param resourceFile name of the resource file to load/save to
     */
    public void registerComponent(DomainComponent comp, String[] resourceList, boolean isMain, String resourceFile) throws DomainException {
        // One-element out-parameter that getVarResource writes each resource value into.
        String[] temp = new String[1];
        // The component is added and numbered before any check below, so a failed check still
        // leaves it in the list.
        components.add(comp);
        comp.setClassID(_classIDCounter++);
        comp.setResourceList(resourceList);
        
        
        // Registration cannot continue unless the runtime compatibility check has already passed.
        if (!DomainVersionLock.hasBeenChecked()) {
            // domainVersionLock failed!
            throw new DomainException("domainRuntime.jar compatibility check failed");
        }

        // Until getGlobalVariables creates globalVars, each registration replaces the signature
        // with its own, so the last one registered before then is kept.
        if (globalVars == null) {
            globalVarsSig = comp.getSignature();
        }
        else  {
            // A later component's signature must be no longer than the stored one, and the stored
            // one must start with it minus its last two characters; stored "ABCDEF" accepts
            // "ABCDxy" (prefix "ABCD") but rejects "ABCZxy".
            if (globalVarsSig.length() < comp.getSignature().length() ||
                !globalVarsSig.startsWith(comp.getSignature().substring(0, comp.getSignature().length()-2)))
                throw new DomainException (785, new Object[] { comp.getClass().getName() });
        }

        // isMain is true only for a main routine whose database
        // can be saved to.
        if (dbControl.openResources( !isMain, args, resourceFile)) {
            // first read in all env. resources
            dbControl.getVarResource(KE_RC_PATH, KE_RC_LONGDATEDISPLAY, temp, longDateFormat);
            // Each read passes the current format along and then takes whatever getVarResource
            // leaves in temp[0]; the fields are independent, so the order of reads does not
            // matter.
            longDateFormat = temp[0];
            dbControl.getVarResource(KE_RC_PATH, KE_RC_SHORTDATEDISPLAY, temp, shortDateFormat);
            shortDateFormat = temp[0];
            dbControl.getVarResource(KE_RC_PATH, KE_RC_LONGTIMEDISPLAY, temp, longTimeFormat);
            longTimeFormat = temp[0];
            dbControl.getVarResource(KE_RC_PATH, KE_RC_SHORTTIMEDISPLAY, temp, shortTimeFormat);
            shortTimeFormat = temp[0];
            dbControl.getVarResource(KE_RC_PATH, KE_RC_SHORTCURRENCYDISPLAY, temp, shortCurrencyFormat);
            shortCurrencyFormat = temp[0];
            dbControl.getVarResource(KE_RC_PATH, KE_RC_LONGCURRENCYDISPLAY, temp, longCurrencyFormat);
            longCurrencyFormat = temp[0];
            dbControl.getVarResource(IE_RC_PATH, IE_RC_DATEIN, temp, dateInFormat);
            dateInFormat = temp[0];
            dbControl.getVarResource(IE_RC_PATH, IE_RC_DATEOUT, temp, dateOutFormat);
            dateOutFormat = temp[0];
            dbControl.getVarResource(IE_RC_PATH, IE_RC_TIMEIN, temp, timeInFormat);
            timeInFormat = temp[0];
            dbControl.getVarResource(IE_RC_PATH, IE_RC_TIMEOUT, temp, timeOutFormat);
            timeOutFormat = temp[0];
            dbControl.getVarResource(IE_RC_PATH, IE_RC_CURRENCYOUT, temp, currencyOutFormat);
            currencyOutFormat = temp[0];
        }

        // The list holds key/value pairs; the loop stops at the first pair with a null or an odd
        // trailing key, so {"a","1","b",null,"c","2"} stores only a=1.
        if (resourceList != null) {
            for (int i = 0; i + 1 < resourceList.length && resourceList[i] != null && resourceList[i + 1] != null; i += 2) {
                dbControl.putResource(resourceList[i], resourceList[i + 1]);
            }
        }

        // Reopen the shared tables if a load cursor is in use
        if (load != null) {
            // Close comes before open so the load cursor's shared tables are reopened after the
            // new resources are put.
            dbControl.sharedClose();
            dbControl.sharedOpen();
        }
    }

    /**
     * This is the gateway for getting the built-in global variables
     */
    public void getGlobalVariables(Object[] vars) {
        // The built-in variables are written into slots 0 to 2 on every call, so vars needs at
        // least three entries.
        vars[0] = CCP;
        vars[1] = AttributePrefix;
        vars[2] = LastError;
        // Assign to each variable 
        if (globalVars == null) {
            // The first caller's slots from 3 on become the shared globals.
            globalVars = new ArrayList();
            for (int i = 3; i < vars.length; i++) {
                globalVars.add(vars[i]);
            }
        } else {
            // Later callers get the stored objects copied into their own slots, so all components
            // share the same variable instances; the copy stops at whichever runs out first.
            for (int i = 3, j = 0; i < vars.length && j < globalVars.size();) {
                vars[i++] = globalVars.get(j++);
            }
        }
    }

    /**
     * Looks up a public method by name among the registered components
     * @throws DomainException
     */
    public DomainIndirectCall getComponentMethod(String name, Class[] parmTypes, boolean isOptional) throws DomainException {
        // Unlike executeFrame, this lookup uses no frame index and never reorders the components.
        Method method = null;
        Object obj = null;
        Iterator iter = components.iterator();
        // Get the correct method for an object
        while (method == null && iter.hasNext()) {
            try {
                obj = iter.next();
                // Get the method, named with "_" for "." as in executeFrame
                method = obj.getClass().getMethod(name.replace('.', '_'), parmTypes);
                return(new DomainIndirectCall (method, obj));
            } catch (NoSuchMethodException nsme) {
                // This doesn't mean that the method doesn't exist, just that
                // the method doesn't exist for this object
            }
        }
        // An optional miss returns a placeholder call built only from the optional flag instead of
        // throwing.
        if (!isOptional) {
            throw new DomainException("Gateway not found: " + name);
        }
        return(new DomainIndirectCall (isOptional));
    }

    public Object executeGatewayFrame(String name, Object[] args, boolean isOptional, Object retType) throws DomainException {
        // Plain gateway dispatch: no leftover-name argument and no partial name match.
        return(executeFrame(FRAME_GATEWAY, name, args, null, isOptional, false, retType));
    }

    public Object executeExecuteFrame(String name, Object[] args, DomainString firstArg, Object retType) throws DomainException {
        // Execute frames are always optional and allow a partial match; retType comes back when no
        // component has the frame.
        return(executeFrame(FRAME_GATEWAY, name, args, firstArg, true, true, retType));
    }


    public Object executeAttributeFrame(String name, Object[] args, DomainString firstArg, boolean isOptional, boolean isExecuteFrame, Object retType) throws DomainException {
        // Same search as gateways but against each component's attribute frame index.
        return(executeFrame(FRAME_ATTRIBUTE, name, args, firstArg, isOptional, isExecuteFrame, retType));
    }


    /**
     * This will be called by a Domain routine to find the appropriate Java function
     * and execute it
     * @param isExecuteFrame allow a partial name match, the rest of the name being left in firstArg
     * @param retType value returned when an optional frame is not found
     * @throws DomainException
     */
    public Object executeFrame (int type, String name, Object[] args, DomainString firstArg, boolean isOptional, boolean isExecuteFrame, Object retType) throws DomainException {
        Method method = null;
        Object obj = null;
        Iterator iter = components.iterator();
        int counter = 0;
        int result = 0;
        // leaf and isBranch are one-element out-parameters filled by ecIndex; leaf is reset to 0
        // before each component.
        int[] leaf = new int[1];
        boolean[] isBranch = new boolean[1];
        Class[] parmTypes = null;
        byte[] frames = null;

        // Convert "_" to "." and then convert from Default character set to Unicode
        name = name.replace('_', '.');
        // The index is searched with the dotted form of the name, while Java method names use
        // underscores, hence the round trip of replacements.
        byte nameArr[] = EcUtil.getConvertedCharSet(name.getBytes(), Charset.defaultCharset().name());


        // Reset the error global variable
        LastError.reset();

        // Convert "." back to "_"
        name = name.replace('.', '_');

        // Parameter types come from the runtime classes of the arguments and getMethod matches
        // declared types exactly, so every element must be non-null and the frame must declare
        // those exact classes; a null args array means a method with no parameters.
        if (args != null) {
            parmTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                parmTypes[i] = args[i].getClass();
            }
        }

        // Get the correct method for an object
        while (method == null && iter.hasNext()) {
            try {
                obj = iter.next();

                switch (type) {
                    case FRAME_ATTRIBUTE:
                        // The parmTypes array is shared by all components, so once an attribute
                        // frame sets slot 2 to Object it stays that way; args must hold at least
                        // three elements here.
                        frames = ((DomainComponent) obj).getAttributeFrameIndex();

                        // Attribute frames take their third argument as an Object
                        parmTypes[2] = Class.forName("java.lang.Object");
                        break;
                    default:
                        frames = ((DomainComponent) obj).getGatewayFrameIndex();
                }

                // A component with no index of this kind is skipped without touching LastError.
                if (frames != null) {
                    leaf[0] = 0;
                    // Walks the frame index from offset 0 with the converted name, and its result
                    // decides how the Java method name is chosen.
                    result = DomainEcUtil.ecIndex( nameArr, frames, 0, leaf, firstArg, isBranch);
                    
                    switch (result) {
                        case DomainEcUtil.EcCI_MATCH:
                            // A full match uses the whole underscore name as the Java method name.
                            method = obj.getClass().getMethod(name, parmTypes);
                            break;

                        case DomainEcUtil.EcCI_LONG:
                            if (isExecuteFrame) {
                                // For a partial match the method name is the name minus as many
                                // trailing characters as firstArg holds; a 10-character name with
                                // a 3-character firstArg looks up the first 7 characters.
                                String newName = name.substring( 0, name.length() - firstArg.length());
                                method = obj.getClass().getMethod( newName, parmTypes);
                            }
                            break;
                    }

                    // If the method has been found for the object, then invoke
                    // the method for the object
                    if (method != null) {
                        // If the object is not first, then move it to the first
                        if (counter != 0) {
                            // counter is the position of obj in the list; the removal during
                            // iteration is followed straight away by the return, so the iterator
                            // is never advanced again.
                            components.remove(obj);
                            ((LinkedList) components).addFirst(obj);
                        }
                        LastError.reset();
                        // LastError is reset again so an ERROR_NOFRAME left by an earlier
                        // component does not survive a successful call.
                        return(method.invoke(obj, args));
                    } else {
                        // Stays set only if no later component supplies the frame.
                        LastError.setValue(ERROR_NOFRAME);
                    }
                }
            } catch (NoSuchMethodException nsme) {
                // The index names the frame, but this component has no method with these
                // argument types; the search goes on with the next component.
                LastError.setValue(ERROR_NOFRAME);
            } catch (Exception e) {
                // Any other failure, such as one thrown by the frame, ends the whole search.
                if (e.getCause() instanceof DomainException) {
                    // A frame that throws reaches here wrapped by reflection, so the frame's own
                    // DomainException is rethrown unwrapped.
                    throw (DomainException) e.getCause();
                } else {
                    // a reflection failure has no cause of its own
                    throw new DomainException(e.getCause() != null ? e.getCause() : e);
                }
            }
            // Advances in step with the iterator so it always equals the index of the next
            // component.
            counter++;
        }

        if (!isOptional) {
            // A required frame that no component supplies ends in an exception rather than a
            // return value.
            throw new DomainException("Gateway not found: " + name);
        } else {
            return(retType);
        }
    }

    // Returns a shared DomainString for the given value, creating it on first use
    public DomainString getDomainString(String str) {

        // Every caller asking for the same text gets the same DomainString instance; the TreeMap
        // with natural ordering does not accept a null key.
        if (staticDSs.containsKey(str)) {
            return((DomainString)staticDSs.get(str));
        }
        else {
            DomainString toReturn = new DomainString(str);
            staticDSs.put(str,toReturn);
            return(toReturn);
        }
    }

    public void setNotify(int attrib, int value) {
        notifyAttrib = attrib;
        notifyValue = value;
    }

    public DomainCursor getOutputCursor() throws DomainException {
        if (output == null) {
            output = new DomainCursor(dbControl);
            // Created once on first request and reused afterwards; the output and input cursors
            // differ only in the number given to DomainIeFile, and both open the Interface
            // resource path.
            output.setIEFile(new DomainIeFile(dbControl, 1));
            output.getIeFile().open( IE_RC_PATH, true);
        }
        return(output);
    }

    public DomainCursor getInputCursor() throws DomainException {
        if (input == null) {
            input = new DomainCursor(dbControl);
            input.setIEFile(new DomainIeFile(dbControl, 0));
            input.getIeFile().open( IE_RC_PATH, true);
        }
        return(input);
    }

    public DomainCursor getLoadCursor() throws DomainException {
        if (load == null) {
            // The database is opened first if needed, since the load handle is built on this
            // DBControl.
            if (!dbControl.isOpen) {
                dbControl.open();
            }
            load = new DomainCursor(dbControl);
            load.setDBLHandle(new DBLHandle(dbControl));
            // Once load is set, every later registerComponent also reopens the shared tables.
            load.getDBLHandle().openLoad(null, false);
        }
        return(load);
    }

    public DBControl getDBControl() {
        return(dbControl);
    }

    public int getNotifyAttribute() {
        return(notifyAttrib);
    }

    public int getNotifyValue() {
        return(notifyValue);
    }

    public void setState(int value) {
        // Turns on the given bits and leaves all others as they are.
        state |= value;
    }
  
    public void clearState(int value) {
        state &= ~value;
    }
  
    public boolean isState(int value) {
        // True only when every bit in value is set, so isState(0) is always true.
        return ((state & value) == value);
    }

    public DomainList getCurrentList() {
        return(currentList);
    }

    public DomainReferenceToList refToCurrentList() {
        return(new DomainReferenceToList(currentList));
    }

    public DomainReferenceToList setCurrentList(DomainList newCurrentList) {
        // Returns a reference to the previous list so the caller can restore it later.
        DomainReferenceToList retVal = new DomainReferenceToList(currentList);
        currentList = newCurrentList;
        return(retVal);
    }

    public String getShortCurrencyFormat() {
        return (shortCurrencyFormat);
    }

    public void setShortCurrencyFormat(String string) {
        shortCurrencyFormat = string;
    }

    public String getLongCurrencyFormat() {
        return (longCurrencyFormat);
    }

    public void setLongCurrencyFormat(String string) {
        longCurrencyFormat = string;
    }

    public String getShortDateFormat() {
        return (shortDateFormat);
    }

    public void setShortDateFormat(String string) {
        shortDateFormat = string;
    }

    public String getLongDateFormat() {
        return (longDateFormat);
    }

    public void setLongDateFormat(String string) {
        longDateFormat = string;
    }

    public String getShortTimeFormat() {
        return (shortTimeFormat);
    }

    public void setShortTimeFormat(String string) {
        shortTimeFormat = string;
    }

    public String getLongTimeFormat() {
        return (longTimeFormat);
    }

    public void setLongTimeFormat(String string) {
        longTimeFormat = string;
    }

    public String getDateInFormat() {
        return (dateInFormat);
    }
  
    public String getDateOutFormat() {
        return (dateOutFormat);
    }

    public String getTimeInFormat() {
        return (timeInFormat);
    }

    public String getTimeOutFormat() {
        return (timeOutFormat);
    }

    public String getCurrencyOutFormat() {
        return (currencyOutFormat);
    }

    public void setSystems(boolean state, int[] bits) {
        for (int i = 0; i < bits.length; i++) {
            int val = bits[i];
            if (state) {
                // Example: bit 10 gives byte 10/8 = 1 and mask 128 >> 2 = 32; bits outside 0 to 95
                // fall outside the array and throw.
                systems[val/8] |= (128 >> val%8);
            }
            else {
                systems[val/8] &= ~(128 >> val%8);
            }
        }
    }

    public boolean checkSystems(int[] bits) {
        for (int i = 0; i < bits.length; i++) {
            int val = bits[i];
            // Returns true as soon as any one of the listed bits is set; an empty array gives
            // false.
            if ((systems[val/8] & (128 >> val%8)) != 0) {
                return true;
            }
        }
        return false;
    }

    public void setValueFromString( String s, Object[] dvs) {
        setValueFromString( s.toCharArray(), s.length(), dvs);
    }

    public void setValueFromString( DomainString s, Object[] dvs) {
        // Only the first count characters of the DomainString's buffer are parsed.
        setValueFromString( s.value, s.count, dvs);
    }

    /**
     * Parses a comma separated, brace nested list of values into the given
     * variables; array entries are filled recursively.
     */
    private void setValueFromString(char[] s, int dscount, Object[] dvs) {
        // Fills dvs in order from text such as {1,"a",{2,3}}: the outer brace only raises depth, a
        // comma or closing brace stores the pending token in dvs[count] and advances count, and a
        // nested brace group is stored whole, recursing when the target is an array.
        int begin = 0, end = 0, i = 0, depth = 0, count = 0;
        DomainString theDS = null;
        boolean looking_for_comma = false;

        // Only keep the text up to the first NUL character
        for (i = 0; i < dscount && s[i] != '\0'; i++) {
            ;
        }

        // Copying to a shorter array makes the text end at the first NUL, so nothing after it is
        // parsed.
        char[] dc = new char[i];
        System.arraycopy(s, 0, dc, 0, dc.length);
        s = dc;
        dscount = dc.length;

        LastError.reset();
        // Parsing stops when the text ends or every variable has been filled; leftover text is
        // reported after the loop.
        for (; begin < dscount && count < dvs.length; begin++) {
            switch (s[begin]) {
                case '"':
                    // A value directly after a finished brace group without a comma in between is
                    // a structure error.
                    if (looking_for_comma) {
                        LastError.setValue(ERROR_PSTRUCT);
                        return;
                    }
                    theDS = new DomainString();
                    for (end = begin + 1; end < dscount && s[end] != '"'; end++) {
                        switch (s[end]) {
                            // Only \" and \\ are escapes, keeping the second character; any other
                            // backslash is kept as written.
                            case '\\':
                                if (end + 1 < dscount && 
                                    (s[end + 1] == '"' ||
                                     s[end + 1] == '\\')) {
                                    end++;
                                }
                                break;
                            default:
                                break;
                        }
                        theDS.append( s[end]);
                    }
                    // begin lands on the closing quote so the loop's increment moves past it.
                    begin = end;
                    break;
                case '{':
                    if (looking_for_comma) {
                        LastError.setValue(ERROR_PSTRUCT);
                        return;
                    }
                    // The outermost brace only raises depth; its values are read one by one by the
                    // other cases.
                    if (depth++ == 0) {
                        break;
                    }
                    end = begin + 1;
                    // Scans to the brace that brings depth back to 1, then stores the group with
                    // its braces, such as "{2,3}", in the current variable.
                    while (end < dscount) {
                        switch (s[end]) {
                            case '{':
                                depth++;
                                break;
                            case '}':
                                depth--;
                                break;
                            default:
                                break;
                        }
                        end++;
                        if (depth == 1) {
                            theDS = new DomainString(s, begin, end-begin);
                            if (dvs[count].getClass().isArray()) {
                                setValueFromString(theDS.value, theDS.count, (Object[])dvs[count]);
                            } else {
                                ((DomainVariable) dvs[count]).setValue(this, theDS);
                            }
                            // begin is left on the closing brace; count is not advanced here, so
                            // the following comma or closing brace completes this entry.
                            begin = end - 1;
                            break;
                        }
                    }
                    // A brace group must be followed by a comma or a closing brace.
                    looking_for_comma = true;
                    if (LastError.getValue() == ERROR_NONE ||
                        LastError.getValue() == ERROR_EMPTYSTR) {
                        break;
                    }
                    LastError.setValue(ERROR_PSTRUCT);
                    return;
                case '}':
                    depth--;
                    // An empty slot such as in {1,,3} resets the variable, or parses an empty
                    // string into an array.
                    if (dvs[count].getClass().isArray()) {
                        if (theDS == null) {
                            setValueFromString( "", (Object[])dvs[count]);
                        } else {
                            setValueFromString(theDS.value, theDS.count, (Object[])dvs[count]);
                        }
                    } else {
                        if (theDS == null) {
                            ((DomainVariable) dvs[count]).reset();
                        } else {
                            ((DomainVariable) dvs[count]).setValue(this, theDS);
                        }
                    }
                    if (LastError.getValue() == ERROR_NONE ||
                        LastError.getValue() == ERROR_EMPTYSTR) {
                        // Only a successful store advances count; any other error is turned into
                        // ERROR_PSTRUCT.
                        count++;
                        theDS = null;
                        break;
                    }
                    LastError.setValue(ERROR_PSTRUCT);
                    return;
                case ',':
                    looking_for_comma = false;
                    if (dvs[count].getClass().isArray()) {
                        if (theDS == null) {
                            setValueFromString( "", (Object[])dvs[count]);
                        } else {
                            setValueFromString(theDS.value, theDS.count, (Object[])dvs[count]);
                        }
                    } else {
                        if (theDS == null) {
                            ((DomainVariable) dvs[count]).reset();
                        } else {
                            ((DomainVariable) dvs[count]).setValue(this, theDS);
                        }
                    }
                    theDS = null;
                    count++;
                    if (LastError.getValue() == ERROR_NONE ||
                        LastError.getValue() == ERROR_EMPTYSTR) {
                        break;
                    }
                    // On failure the variable's own error code is left in LastError rather than
                    // replaced.
                    return;
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    break;
                default:
                    if (looking_for_comma) {
                        LastError.setValue(ERROR_PSTRUCT);
                        return;
                    }
                    theDS = new DomainString();
                    // An unquoted token runs until a brace, comma, tab, CR or LF, so spaces inside
                    // it, including before a comma, are kept in the value.
                    for (end = begin; end < dscount && DELIMS.indexOf(s[end]) == -1; end++) {
                        theDS.append( s[end]);
                    }
                    // begin is set one before the delimiter so the loop's increment lands on it
                    // and the delimiter case handles it.
                    begin = end - 1;
                    break;
            }
            if (LastError.getValue() == ERROR_NONE ||
                LastError.getValue() == ERROR_EMPTYSTR) {
                continue;
            }
            return;
        }
        // Text left once all variables are filled is a structure error if braces are still open,
        // otherwise ERROR_TOOBIG.
        if (begin < dscount && depth != 0) {
            LastError.setValue(ERROR_PSTRUCT);
        } else if (begin < dscount && depth == 0) {
            LastError.setValue(ERROR_TOOBIG);
        }
        // Variables not reached by the text are reset, and each element of an array entry is reset
        // one by one.
        if (count < dvs.length) {
            for (; count < dvs.length; count++) {
                if (!dvs[count].getClass().isArray()) {
                    ((DomainVariable) dvs[count]).reset();
                } else {
                    for (i = 0; i < Array.getLength(dvs[count]); i++) {
                        ((DomainVariable) Array.get(dvs[count], i)).reset();
                    }
                }
            }
        }
    }
}
