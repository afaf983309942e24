/*
 * Wraps PeerEndpoint with public read-only accessors for its inherited ft-prefixed fields, grouped
 * as client send values and self receive values. The overridden methods only call super.
 */
package com.eldanex.core.service;

import com.eldanex.core.impl.PeerEndpoint;

public class EndPoint extends PeerEndpoint  
{
   public EndPoint( IService service, String user, String device )
   {
      super( service, user, device );
   }
   
   /**
    * Each getter returns the inherited field as it stands, with no copying or defaulting.
    */
   public String getClientProtocol() { return ftProtocolClientSend ;}
   public String getClientIP() { return ftIPClientSend ;}
   public String getClientPort() { return ftPortClientSend ;}
   public String getClientSendContext() { return ftContextClientSend ;}
   
   public String getSelfProtocol() { return ftProtocolSelfReceive; }
   public String getSelfIP() { return ftIPSelfReceive; }
   public String getSelfPort() {  return ftPortSelfReceive ; }
   public String getSelfRecvContext() {  return ftContextSelfReceive ; }
   
   /**
    * Despite its name, this only reads the inherited ftSendMesg flag and sends nothing.
    */
   public boolean sendMessage() {  return ftSendMesg ; }
   
   /**
    * Each override here only delegates to super, so its behaviour matches PeerEndpoint.
    */
   @Override
   public String toString()
   {
      return super.toString();
   }
   
   @Override
   public String getReceiveURLPeerSend()
   {
      return super.getReceiveURLPeerSend();
   }
   
   @Override
   public String getReceiveURLSelfGet()
   {
      return super.getReceiveURLSelfGet();
   }
}
