/*
 * Declares this device's network identity and HTTP endpoint: device ID, external and internal IP,
 * peer type, starting, stopping and detecting HTTP, buffer sizing, bandwidth tests, and building
 * an EndPoint for a space and device.
 */
package com.eldanex.core.service;

import com.eldanex.base.util.Xfer;

public interface INetworkService
{
   void extractNetworkInfo();
   
   String getSelfDeviceID();
   
   String getSelfQ();
   
   void setSelfHttpPort(int port);
   
   int getSelfHttpPort();
   
   String getSelfExternalIP();
   
   String getSelfInternalIP();
   
   byte getSelfPeerType();
   
   void setSelfPeerType(byte peerType);
   
   String getClientOS();
   
   /**
    * Only startHTTP and testReceiveBandwidth declare checked exceptions.
    */
   void startHTTP() throws Exception;
   
   void stopHTTP();
   
   void detectHTTP();
   
   void setBufferCount(int n);
   
   int getBufferCount();
   
   /**
    * Client and server buffers have separate setters and getters.
    */
   void setBuffer(int l);
   
   void setBufferServer(int l);
   
   int getBuffer();
   
   int getBufferServer();
   
   Xfer testReceiveBandwidth(String userID, String transferID) throws Exception;
   
   EndPoint getEndPoint(IService service, String spaceName, String deviceIDFrom);
}
