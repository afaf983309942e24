/*
 * Declares a message handler plus shared status codes as strings; STATUS_ERROR aliases the
 * internal-server-error code.
 */
package com.eldanex.core.service;

import com.eldanex.base.xml.XMLObject;

public interface IProtocol
{
   static final String SC_INTERNAL_SERVER_ERROR = "500";
   static final String STATUS_OK = "200";
   static final String STATUS_ERROR = SC_INTERNAL_SERVER_ERROR;

    void handleMessage(String data, String actorID, String pin, final XMLObject network);
}
