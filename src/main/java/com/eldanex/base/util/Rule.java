/*
 * A Space specialised as a rule that adds access to the sync source folder option. It is built
 * either from an existing Space or from attribute, member and option maps.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.ISpace;

import java.util.List;
import java.util.Map;

public class Rule extends Space {
	/**
	 * 
	 * @param p
	 */
	public Rule(Space p) {
		// Copies every field of p: the core ones through the superclass constructor, the rest
		// directly. Options and members go through the setters.
		super(p.spaceid, p.owner, p.subject, p.description, p.type, p.created, p.modified);
		parentid = p.parentid;
		fileCount = p.fileCount;
		accountId = p.accountId;
		userId = p.userId;
		deviceId = p.deviceId;
		isFullySent = p.isFullySent;
		checkedfullysent = p.checkedfullysent;
		setOptions(p.options);
		setMembers(p.members);
	}

	/**
	 * 
	 * @param attributes
	 * @param members
	 * @param options
	 */
	public Rule(Map<String, String> attributes, List<Map<String, String>> members, Map<String, String> options) {
		super(attributes);
		
		setMembers(members);
		setOptions(options);
	}
	
	/**
	 * 
	 * @return
	 */
	public String getFolder() {
		// The folder comes from the options map under the sync source folder key.
		return options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
	}
}
