/*
 * Builds an XML listing of the comments attached to one space. It asks the space service for child
 * spaces of the comment type under the given parent, passing ISpace.CREATED as the ordering field.
 * It then wraps each of the last 100 results in a comment element. Each element holds one tag per
 * stored property, followed by an owner tag carrying the owner's full name from the contacts
 * service.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.ICommentsService;
import com.eldanex.core.service.IService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * base comments service that is used amongst all spaces
 * 
 */
public final class CommentsServiceImpl implements ICommentsService {

	IService service;
	
	public CommentsServiceImpl(IService service) {
		this.service = service;
	}

	/**
	 * returns comments in xml for a given space, at most the last 100
	 * 
	 * @param spaceId
	 * @return
	 */
	public final String getCommentsXml(String spaceId) {
		new XMLUtil();
		
		Map<String, String> props = new HashMap<String, String>();
		props.put(ISpace.TYPE, Byte.toString(ISpace.SPACE_TYPE_COMMENT));
		props.put(ISpace.PARENTSPACEID, spaceId);
		List<Map<String, String>> comments = service.getSpaceService().getSpaces(props, ISpace.CREATED, true, false);
		
		StringBuilder sb = new StringBuilder();
		sb.append("<comments>");
		if (!comments.isEmpty()) {
			int startFrom = 0;
			if (comments.size() > 100) {
				// Example: with 250 comments, startFrom is 150, so indices 150 to 249 are written,
				// which are the last 100 in list order.
				startFrom = comments.size() - 100;
			}
			for (int index = startFrom; index < comments.size(); index++) {
				sb.append("<comment>");
				// An exception while building one comment is swallowed, so that element keeps only
				// the tags appended before the failure and the loop moves on.
				try {
					Map<String, String> commentProps = comments.get(index);
					for (String key : commentProps.keySet()) {
						sb.append(XMLUtil.xmlTag(key, commentProps.get(key)));
					}
					sb.append(XMLUtil.xmlTag(ISpace.OWNER, service.getContactsService().getFullName(commentProps.get(ISpace.OWNER))));
				} catch (Exception e) {
				}
				sb.append("</comment>");
			}
		}
		sb.append("</comments>");
		
		return sb.toString();
	}
}
