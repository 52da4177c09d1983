package com.ralmemex.domain.td;

import com.ralmemex.domain.DomainString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * All operations occur off a handle,
 * can have more than one handle for a file.
 */
public final class TDHandle {
	//  Instance data
	TDSection	section;
	TDTag tag;
	TDFile file;

	// item types
	public static final int TdITEM_TAG		= 1;
	public static final int TdITEM_STARTSECTION	= 2;
	public static final int TdITEM_ENDSECTION		= 3;
	public static final int TdITEM_EMPTYLINE		= 4;
	public static final int TdITEM_SKIP			= 5;

	// section markers
	public static final char TdP_STARTSECTIONNAME	= '<';
	public static final char TdP_ENDSECTIONNAME		= '>';
	public static final String TdP_ENDSECTIONTEXT	= "END";
	public static final String TdP_ENDOFRECORDTEXT	= "<EOR>";

	// separates tag name and data
	public static final char TdP_TAGDELIMETER		= '=';

	// line comment indicator
	public static final char TdP_LINECOMMENT		= '%';

	// line ending indicator
	public static final char TdP_EOLMARKER	   	= '\n';


	public void setSection(TDSection section) {
		this.section = section;
	}

	public TDSection getSection() {
		return section;
	}

	public void setTag(TDTag tag) {
		this.tag = tag;
	}

	public TDTag getTag()	{
		return tag;
	}

	public TDFile getFile() {
		return file;
	}

	public void setFile(TDFile tdFile) {
		file = tdFile;
	}

	/**
	 * Attach a handle to a resource file
	 * @param resFile resource file
	 */
	public void attachFile(TDFile resFile) {
		file = resFile;
		section = resFile.root;
	}

	/**
	 * Detach a handle from a resource file
	 * @return resource file handle detached from
	 */
	public TDFile detachFile() {
		return file;
	}

	/**
	 * Close a handle previously attached to a resource file
	 */
	public void deleteHandle() {
		section = null;
		tag = null;
		file = null;
	}

	static class ParseResult {
		String name;
		String value;
		String application;
		String eorTag;
		Reader reader;
		boolean skip;
		int level;
		int skipLevel;
		char separator;
		int type;

	}

	public int parseLine(ParseResult result) {

		int status = TDUtils.STATUS_NORMAL;
		String line = null;
		int len, begin;

		for (;;) {
			try {
				// Only a BufferedReader is accepted here; any other Reader passed to parse fails
				// this cast. A line holding a single NUL char is treated the same as end of input.
				line = ((BufferedReader)result.reader).readLine();
				if (line == null || (line.length() == 1 && line.charAt(0) == 0)) {
					status = TDUtils.STATUS_READEOF;
					break;
				}
			} catch (IOException ex) {
				status = TDUtils.STATUS_READERROR;
				break;
			}

			if ((len=line.length()) == 0) continue;

			begin = 0;

			//  skip white space
			while (begin < len && Character.isWhitespace(line.charAt(begin))) begin++;

	        //  check for end-of-record marker
			int end = begin;
	        while ( end < len 
	        		&& ! Character.isWhitespace(line.charAt(end))) end++;
	        
	        // The first word is upper-cased before the compare, so eorTag must be given in upper
	        // case to ever match; a null eorTag never matches.
	        if (line.substring(begin,end).toUpperCase().equals(result.eorTag)) {
	        	while ( end < len
	        			&& ! Character.isWhitespace(line.charAt(end))) end++;
	        	// The marker ends the record only when nothing follows the first word's scan.
	        	if (end == len) {
	        		status = TDUtils.STATUS_READENDOFRECORD;
	        		break;
	        	}
	        }
		
	        end = begin;
	        if (begin >= len) {
				continue;
			}

	        switch (line.charAt(begin)) {

	    	  case TdP_LINECOMMENT:
				continue;

	          case TdP_STARTSECTIONNAME:
				begin++;
				end = begin;
	            // A '<' followed by the path separator, or at the end of the line, is a syntax
	            // error (101). Without a closing '>' the name runs to the end of the line.
	            if (end < len && line.charAt(end) != File.separatorChar) {
	            	while ( end < len && line.charAt(end) != TdP_ENDSECTIONNAME ) end++;
	            	result.name = line.substring(begin,end).toUpperCase();
	            }
	            else {
	            	status = TDUtils.STATUS_PARSEBADFORMAT;
	            	break;
	            }
	            if (result.name.equals(TdP_ENDSECTIONTEXT)) { // end section tag
	            	// Level is decremented on every END. Leaving an application block (skipLevel is
	            	// then at least 1) clears skip and emits nothing.
	            	if ( result.level-- == result.skipLevel && result.skipLevel != 0) {
	            		result.skip = false;
	            		result.skipLevel = 0;
	            		continue;
	            	}
	            	else if (! result.skip){
	        		 	result.type =  TdITEM_ENDSECTION;
					}
	            	else {
	            		continue;
	            	}
				}
	            else { // start section tag 
	            	result.level++;
					if ( ! result.skip ) {
						// A section named "@X" is never emitted. Its contents are kept only when X
						// equals the application name, and are skipped otherwise; with no
						// application set it is an ordinary section.
						if ( result.application != null
							&& result.name.startsWith("@")
							) { // application specific section, handle according to skip rules
			                result.skip = !result.name.substring(1,result.name.length()).equals(result.application);
			                result.skipLevel = result.level;
			                continue;
		                } else {
							result.type = TdITEM_STARTSECTION; // not skipping section
						}
					}
					else {
						continue;
					}
				}

	            break;  // end processing section name tag

	          default: // parse a tag
				if ( result.skip ) continue; // if i'm not to skip this section, then
											// continue parsing tag
				result.type = TdITEM_TAG; // process tag
				result.value = "";
				// end still equals begin here, so the tag name starts at the first non-blank
				// character.
				begin = end;

	            // parse the tag name
				int last = end;
				boolean foundSep = false;
				for (;;) {
					if (end >= len) {
	                    if (!foundSep) {
							// A line with no separator yields a tag whose name is the whole
							// trimmed line and whose value is "".
							result.name = line.substring(begin,last);
	                    }
						status = TDUtils.STATUS_NORMAL;
						break;
					}
					if (line.charAt(end) == File.separatorChar) {
						status = TDUtils.STATUS_PARSEBADFORMAT;
						break;
					}
					// The name stops at the last non-blank before the separator, and the value is
					// trimmed at both ends. For example "  Key  =  a b  " gives name "Key" and
					// value "a b".
					if (line.charAt(end) == result.separator) { // separates tag name and data
						foundSep = true;
						result.name = line.substring(begin,last);
						end++;
						// skip beg white space
						while ( end < len	&& Character.isWhitespace(line.charAt(end)) ) end++;
						begin = end;
						while ( end < len) {
							if (! Character.isWhitespace(line.charAt(end))) {
								last = ++end;
								continue;
							}
							end++;
						}
						if (last > begin) {
							result.value = line.substring(begin,last);
						} else {
							result.value = "";
						}
						break;
					}
					if (end < len && ! Character.isWhitespace(line.charAt(end))) {
						last = ++end;
						continue;
					}
					end++;
				}
		}
		
		// The loop is left only with an item to return or a non-zero status. Comments, blank
		// lines, section start and end markers and skipped lines are all read past.
		break; // process tag or section
		}

		return status;
	}

	/**
	 * Process a text data file from a reader.
	 * Data is structured to tags.
	 */
	public int parse( Reader reader, String eorTag, char separator, String application) {
    	ParseResult result = new ParseResult();
	    int status;

		result.eorTag = eorTag;
		result.separator = separator;
		result.application = application;
		result.reader = reader;

		TDSection currSection = section;

		for(;;) {
			// Any non-zero status ends the parse and is returned: 102 for end of input, 103 for
			// end of record, 101 or 110 otherwise.
			status = parseLine(result);
			if (status != TDUtils.STATUS_NORMAL) {
				break;
			}

			switch (result.type) {
			  case TDHandle.TdITEM_TAG:
				TDTag tag = new TDTag(result.name,result.value);
				currSection.add(tag);
				break;
			  case TDHandle.TdITEM_STARTSECTION:
				// With merge on, a section whose name repeats one that is already a child of the
				// current section continues that child instead of adding a duplicate.
				if (file.merge && currSection != null) {
					TDSection tdSection = currSection.findSection(result.name);
					if (tdSection != null){
						currSection = tdSection;
						break;
					}
				}
				TDSection newSection = new TDSection(result.name);
				currSection.add(newSection);
				currSection = newSection;
				break;
			  case TDHandle.TdITEM_ENDSECTION:
				  // A file must have been attached and a section set before parsing. An END at the
				  // starting level walks above it, and at the root returns 100.
				  currSection = currSection.parent;
				  if (currSection == null) {
						return TDUtils.STATUS_PARSEENDMISMATCH; // end section without matching start
				  }
				break;
			}

		}

		return status;
	}

	/**
	 * Not yet implemented.
	 */
	public int parseXml() {
		System.out.println("*** NYI TDHandle.parseXml ***");
		return TDUtils.STATUS_NORMAL;
	}

	// return to root section
	public int seekToRoot() {
		setSection(getFile().getRoot());
		setTag(null);
		return TDUtils.STATUS_NORMAL;
	}

	// reset position to a section
	public int seekToSection(TDSection section) {
		setSection(section);
		setTag(null);
		return TDUtils.STATUS_NORMAL;
	}

	// reset position to a tag
	public int seekToTag(TDTag tag) {
		setSection(tag.getParent());
		setTag(tag);
		return TDUtils.STATUS_NORMAL;
	}

	/**
	 * Position a handle on a path,
	 * tag if specified is returned
	 */
	public int setPositionToPath(String tagPathName, boolean createPathStruct,
	   DomainString returnTag) {
		int status = TDUtils.STATUS_NORMAL;
		TDSection oldSection, currentSection, newSection;

		if (returnTag != null) {
			returnTag.reset();
		}

		oldSection = getSection();
	 
		if (tagPathName == null || tagPathName.length() == 0) {
			return TDUtils.STATUS_PATHDOESNOTEXIST;
		}

		// process top-level down or down from current position
		String name = tagPathName.toUpperCase();
		int nameLen;
		int start = 0, end;
		// A leading '/' starts from the root; otherwise the path is taken from the current
		// section. The path is upper-cased first.
		if (name.indexOf(TDFile.TdPATHDELIMITERC,start) == start) {	// start from root
			start++;
			currentSection = getFile().getRoot();
		} else { // start from current section
		   	currentSection = getSection();
		}

		nameLen = name.length();
		while (start < nameLen) {
		   	end = name.indexOf(TDFile.TdPATHDELIMITERC,start);
		   	if ( end == -1 ) {
		   		// When returnTag is given, the last path part is taken as a tag name, not a
		   		// section. So "/A/B/x" moves to section B and returns "X".
		   		if ( returnTag != null ) {
		   			returnTag.setValue(name.substring(start));
		   			break;
		   		}
		   		end = nameLen;
		   	}

		   	if (name.substring(start,end)
					.equals(TDFile.TdPARENTSECTION)) { // venture up
				// get parent of current section, up if at top
				currentSection = currentSection.getParent();
				if (currentSection == null) {
				   status = TDUtils.STATUS_PATHDOESNOTEXIST;
				   break;
				}
		   	}
		   	else if (!name.substring(start,end).equals(TDFile.TdCURRENTSECTION)) {

		   	  newSection = currentSection.findSection(name.substring(start,end));
			  if (newSection == null) {
				if (!createPathStruct) { // not creating paths
					status = TDUtils.STATUS_PATHDOESNOTEXIST;
					break;
				}
				// create path part
				newSection = new TDSection(name.substring(start,end));
				// put section in file
				currentSection.add(newSection);
				status = TDUtils.STATUS_CREATEDPATH;
		      } else {
				// Sections found along the way move the handle's position. A 109 result then
				// restores the section held before the call.
				seekToSection(newSection);
			  }

		      currentSection = newSection;
		   }

		   // whenever start = end
		   start = end + 1;
		}

		// return to position if path not found
		seekToSection(status == TDUtils.STATUS_PATHDOESNOTEXIST ? oldSection : currentSection);
		return status;
	}

	/**
	 * Create a new tag
	 */
	public int newTag(String tagPathName, String tagValue, TDTag[] returnTag) {
		DomainString tagName = new DomainString();
		int status = setPositionToPath(tagPathName,true,tagName);
		switch (status) {
		  case TDUtils.STATUS_NORMAL:
		  case TDUtils.STATUS_CREATEDPATH:
			// The tag is added to the section reached by the path, which may have been created
			// just now (status 112).
			returnTag[0] = new TDTag(tagName.toString(),tagValue);
			setTag(returnTag[0]);
			section.add(returnTag[0]);
			return TDUtils.STATUS_NORMAL;
		  default:
			return status;  // path was invalid
		}
	}

	/**
	 * Insert a tag before current
	 */
	public int insertTag(TDTag insertTag) {
		int status;
		TDTag tag;

		tag = getTag();
		if (tag != null) {
	        // Inserting the current tag before itself does nothing.
	        if (tag == insertTag) {
	        	status = TDUtils.STATUS_NORMAL;
	        } else {
	        	status = getTag().insert(insertTag);
	        }
		} else {
			status = getSection().add(insertTag);
		}
		return status;
	}

	/**
	 * Get next tag in section.
	 */
	public int getNextTag(TDTag[] returnTag) {
		TDTag tag = getTag();

		tag = tag != null ? tag.next : section.tags;
		returnTag[0] = tag;
		if (tag != null) {
			this.tag = tag;
			return TDUtils.STATUS_NORMAL;
		}
		return TDUtils.STATUS_TAGNOTFOUND;
	}

	/**
	 * Get previous tag in section.
	 */
	public int getPrevTag(TDTag[] returnTag) {
		TDTag tag = this.getTag();

		tag = tag != null ?  tag.prev() : null;
		returnTag[0] = tag;
		if (tag != null) {
			this.tag = tag;
			return TDUtils.STATUS_NORMAL;
		}

		return TDUtils.STATUS_TAGNOTFOUND;
	}

	/**
	 * Get first tag in section.
	 */
	public int getFirstTag(TDTag[] returnTag) {
		TDTag tag = section.tags;

		returnTag[0] = tag;
		if (tag != null) {
			this.tag = tag;
			return TDUtils.STATUS_NORMAL;
		}
		return TDUtils.STATUS_TAGNOTFOUND;
	}

	/**
	 * Get last tag in section.
	 */
	public int getLastTag(TDTag[] returnTag) {
		TDTag tag = section.tags;

		if (tag != null) tag = tag.last();
		returnTag[0] = tag;
		if (tag != null) {
			this.tag = tag;
			return TDUtils.STATUS_NORMAL;
		}
		return TDUtils.STATUS_TAGNOTFOUND;
	}

	/**
	 * The tag is returned if found.
	 * Handle is positioned to the tag when found.
	 */
	public int findTag(String tagPathName, TDTag[] returnTag) {
		int status = TDUtils.STATUS_TAGNOTFOUND;
		TDTag tag;

		DomainString returnTagName = new DomainString();
		if (setPositionToPath(tagPathName,false,returnTagName) == TDUtils.STATUS_NORMAL) {
        	tag = section.findTag(returnTagName.toString());
        	if (tag != null) {
        		seekToTag(tag);  // always position to tag
		        returnTag[0] = tag;
		        status = TDUtils.STATUS_NORMAL;
		    }
		}

		return status;
	}

	/**
	 * Find next matching tag.
	 */
	public int findNextTag( String name, TDTag[] returnTag) {		
		TDTag aTag;

		// The search starts after the current tag, or at the section's first tag when there is none.
		aTag = tag != null ? tag.next : section.getTags();
		if (aTag != null) {
			aTag = aTag.findPrimitive(name);
		}
		if (aTag != null) {
			seekToTag(aTag);  // always position to tag
			returnTag[0] = aTag;
			return TDUtils.STATUS_NORMAL;
		}
		return TDUtils.STATUS_TAGNOTFOUND;
	}

	/**
	 * Find previous matching tag
	 */
	public int findPrevTag( String name, TDTag[] returnTag) {
		TDTag aTag;

		aTag = tag != null ? tag.findPrev(name) : null;
		if (aTag != null) {
			seekToTag(aTag);  // always position to tag
			returnTag[0] = aTag;
			return TDUtils.STATUS_NORMAL;
		}
		return TDUtils.STATUS_TAGNOTFOUND;
	}

	/**
	 * Delete current tag
	 */
	public int deleteTag() {
		return removeTag().delete();
	}

	/**
	 * Remove a tag from the section,
	 */
	public TDTag removeTag() {
		TDTag returnTag;

		returnTag = tag;
		// The position moves to the next tag, or to the previous tag if there is none, before the
		// tag is unlinked. tag must be set.
		tag = returnTag.next;
		if (tag == null) tag = returnTag.prev();

		returnTag.remove();

		return returnTag;
	}

	/**
	 * Reset current tag name and value
	 */
	public int renameResetTag(String newName, String newValue) {
		if (tag == null) {
			return TDUtils.STATUS_TAGNOTFOUND;
		}
		if (newName == null && newValue == null) {
			return 101; // bad argument
		}
		if (newName != null && newName.indexOf(File.separatorChar) >= 0) {
			return 101;
		}
		// A null name or value keeps the tag's own; the position moves to the new tag.
		tag = tag.resetNameValue(newName != null ? newName : tag.name, newValue != null ? newValue : tag.value);
		return TDUtils.STATUS_NORMAL;
	}


	/**
	 * Create a new section.
	 */
	public int newSection( String sectionPathName, TDSection[] returnSection ) {
		int 		status;
		TDSection oldSection, aSection;

		oldSection = section;
		status = setPositionToPath( sectionPathName, true, null);
		switch (status) {
		  case TDUtils.STATUS_NORMAL:
			aSection = section;
			// When the path names the parent of the position held before the call, a new section
			// with the same name is added beside it; any other existing section (the root too)
			// only becomes current.
			if (oldSection.parent == section && section.parent != null) {
				// create new section as child of section identified by structure
				aSection = new TDSection(section.name);
				// put section in file
				status = section.parent.add(aSection);
			}
			seekToSection(aSection);
			returnSection[0] = aSection;
			break;

		  case TDUtils.STATUS_CREATEDPATH:
			returnSection[0] = section;
			status = TDUtils.STATUS_NORMAL;
			break;
		}
		return status;
	}

	/**
	 * Insert a section before current
	 */
	public int insertSection(TDSection sectionToInsert) {
		int status;

		status = section.insert(sectionToInsert);
		if (status == TDUtils.STATUS_NORMAL) {
			seekToSection(sectionToInsert);
		}
		return status;
	}

	/**
	 * Get the next section.
	 */
	public int getNextSection(TDSection[] returnSection) {
		TDSection aSection = section.next;
		if (aSection != null) {
			seekToSection(aSection);
		}
		returnSection[0] = aSection;
		return aSection != null ? TDUtils.STATUS_NORMAL : TDUtils.STATUS_SECTIONNOTFOUND;
	}

	/**
	 * Get the previuos section.
	 */
	public int getPrevSection(TDSection[] returnSection) {
		TDSection aSection = section.prev();
		if (aSection != null) {
			seekToSection(aSection);
		}
		returnSection[0] = aSection;
		return aSection != null ? TDUtils.STATUS_NORMAL : TDUtils.STATUS_SECTIONNOTFOUND;
	}

	/**
	 * Get the first section.
	 */
	public int getFirstSection(TDSection[] returnSection) {
		TDSection aSection = section.kids;
		if (aSection != null) {
			seekToSection(aSection);
		}
		returnSection[0] = aSection;
		return aSection != null ? TDUtils.STATUS_NORMAL : TDUtils.STATUS_SECTIONNOTFOUND;
	}

	/**
	 * Get the last section.
	 */
	public int getLastSection(TDSection[] returnSection) {
		TDSection aSection = section.kids;
		TDSection lastSection = null;
		
		while (aSection != null) {
			lastSection = aSection;
			aSection = aSection.next;
		}
		
		if (lastSection != null) {
			seekToSection(lastSection);
		}
		
		returnSection[0] = lastSection;
		return lastSection != null ? TDUtils.STATUS_NORMAL : TDUtils.STATUS_SECTIONNOTFOUND;
	}

	/**
	 * Find a section.
	 * Set current section if found.
	 * @param sectionPathName path of the section
	 * @param returnSection receives the section found
	 * @return status
	 */
	public int findSection(String sectionPathName, TDSection[] returnSection) {
		int status;
		status = setPositionToPath( sectionPathName, false, null);
		if (status == TDUtils.STATUS_NORMAL) {
			returnSection[0] = section;
		}
		return status;
	}

	/**
	 * Rename section
	 */
	public int renameSection(String name) {
		if (file.root == section) {
			return TDUtils.STATUS_RENAMEROOT;
		}

		if (name.indexOf(File.separatorChar) >= 0) {
			return 101;
		}

		section.setName(name);
		return TDUtils.STATUS_NORMAL;
	}

	/**
	 * Find next matching section
	 */
	public int findNextSection( String name, TDSection[] returnSection ) {
		TDSection aSection = section != null && section.next != null ? section.next.findPrimitive(name) : null;

		if (aSection != null) {
			seekToSection(aSection);
			returnSection[0] = aSection;
			return TDUtils.STATUS_NORMAL;
		}
		return TDUtils.STATUS_SECTIONNOTFOUND;
	}

	/**
	 * Find previous matching section
	 */
	public int  findPrevSection( String name, TDSection[] returnSection ) {
		TDSection aSection = section;

		if (aSection != null) {
			aSection = aSection.findPrev(name);
		}

		if (aSection != null) {
			seekToSection(aSection);
			returnSection[0] = aSection;
			return TDUtils.STATUS_NORMAL;
		}
		return TDUtils.STATUS_SECTIONNOTFOUND;
	}

	/**
	 * Postion to a new section from current.
	 * Return current section if deleting (will need to be deelted eventually!).
	 */
	public TDSection resetCurrentSection() {
		TDSection returnSection;

		// The position moves to the next sibling, then the previous one, then the parent. The root
		// is never returned, so the caller clears it instead of deleting it.
		if (section != file.root) {
			returnSection = section;
			section = returnSection.next;
			if (section == null) {
				section = returnSection.prev();
				if (section == null) {
					section = returnSection.parent;
				}
			}
		} else {// deleting root section
			returnSection = null; // can't delete root
		}
		seekToSection(section);
		return returnSection;
	}

	/**
	 * Delete section.
	 */
	public int deleteSection() {
		int status;

		TDSection deletedSection = resetCurrentSection();

		if (deletedSection != null) {
			status =  deletedSection.delete();
		}
		// delete contents of root section,
		// root section has no siblings
		else {
			status = file.root.clear();
		}
		return status;
	}

	public TDSection removeSection() {
		TDSection returnSection;

		returnSection = resetCurrentSection();
		if (returnSection != null) {
			returnSection.remove();
		}

		return returnSection;
	
	}

}
