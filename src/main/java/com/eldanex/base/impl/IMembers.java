/*
 * Holds one property-name constant, MEMBERID, with no value attached.
 */
package com.eldanex.base.impl;

public interface IMembers
{
    enum PROPS
    {
        MEMBERID,
    }
}
