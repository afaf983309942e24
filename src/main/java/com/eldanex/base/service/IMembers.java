/*
 * Exposes MEMBERID as the name() of the inherited PROPS.MEMBERID constant.
 */
package com.eldanex.base.service;

public interface IMembers extends com.eldanex.base.impl.IMembers
{
	public final static String MEMBERID = PROPS.MEMBERID.name();
}
