/*
 * Works out once, in the constructor, how this node and one contact reach each other for file
 * transfer. It fills a send endpoint, a receive endpoint and a pmc endpoint (protocol, host, port,
 * context), plus the ftSendMesg flag. The checks run in a fixed priority: the contact's domain,
 * internal IP and external IP, then the private cloud roles of this node and of the contact, with
 * a relay last; the first match wins. modeLabel records the chosen route for toString. The two URL
 * builders turn the stored endpoints into base URLs under b6.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.INetwork;
import com.eldanex.core.service.IService;

public class PeerEndpoint {
	
	private IService service;
	private String contactId;
	private String contactKey;
	/**
	 * Stays empty until a branch picks a route, and the isEmpty check after the branch chain
	 * relies on that.
	 */
	private String modeLabel = "";
	private byte contactType = INetwork.PEER_BASIC;
	private byte selfPeerType = INetwork.PEER_BASIC;
	
	//file transfer endpoint used for sending
	protected String ftIPClientSend = "";
	protected String ftPortClientSend = "";
	protected String ftProtocolClientSend;
	protected String ftContextClientSend = "";
	
	//file transfer endpoint used for receiving
	protected String ftIPSelfReceive = "";
	protected String ftPortSelfReceive = "";
	protected String ftProtocolSelfReceive ;
	protected String ftContextSelfReceive = "";
	
	//whether send takes place by sender or receiver
	protected boolean ftSendMesg = true;
	

	/**
	 * Set true by every branch of the constructor and reported as sg in toString.
	 */
	private boolean resolved = false;
	
    /**
     * Host, port and protocol of the pmc endpoint. After construction the host is never null or
     * empty, because such a value is replaced by the fixed fallback relay.
     */
    String pmcIP = "";
    String pmcPort = "";
    String pmcProtocol = "";

	
	/**
	 * Read once at construction, so later changes in the contacts service are not reflected.
	 */
	private boolean reachableInternal = false;
	private boolean reachableExternal = false;
	private boolean reachableDomain = false;
	
	public PeerEndpoint(IService service, String contactId, String contactKey) {
		
		this.service = service;
		this.contactId = contactId;
		this.contactKey = contactKey;
		this.reachableInternal = service.getContactsService().isReachableIIP(contactId, contactKey);
		this.reachableExternal = service.getContactsService().isReachableEIP(contactId, contactKey);
		this.reachableDomain = service.getContactsService().isReachableDomain(contactId, contactKey);
		// contactType stays PEER_BASIC when the PEERTYPE property is missing or is not a valid
		// byte, because the parse failure is ignored.
		try{this.contactType = Byte.parseByte(service.getContactsService().getDeviceProperty(contactId, contactKey, INetwork.PEERTYPE));}catch (Exception e) {
		}
		this.selfPeerType = service.getNetworkService().getSelfPeerType();
		
	// Branch order sets the priority: a contact reachable by domain uses the domain even when its
	// internal IP is also reachable.
	if(reachableDomain) {
			// dhttps stays true only if reading the property throws; Boolean.parseBoolean returns
			// false for null or any text other than "true", so a missing property means http.
			boolean dhttps = true;
			//use the contact's domain https setting when available
			 try{dhttps = Boolean.parseBoolean(service.getContactsService()
						.getDeviceProperty(contactId, contactKey, INetwork.DOMAINHTTPS));}catch (Exception e) {}
			modeLabel = "DOMPR-"+contactType; 
			//we are on domain, send to contact using its domain ip
			ftIPClientSend = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.DOMAIN);
			ftPortClientSend = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.DOMAINPORT);
			// The send protocol comes from DOMAINPROTOCOL while the receive side uses DOMAINHTTPS,
			// so the two can differ.
			ftProtocolClientSend = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.DOMAINPROTOCOL);
				
					
					
			ftIPSelfReceive = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.DOMAIN);
			ftPortSelfReceive = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.DOMAINPORT);
			ftProtocolSelfReceive = dhttps?"https://":"http://";
			ftContextSelfReceive = "rdx";
			ftContextClientSend = "sdx";
			// The direct routes (domain, internal, external) use the sdx/rdx contexts with
			// ftSendMesg false. The relay routes below use sfx/rfx with ftSendMesg true, except
			// the case of an endpoint talking to a contact that is not an endpoint.
			ftSendMesg = false;
			resolved = true;
			pmcIP=ftIPSelfReceive;
			pmcPort = ftPortSelfReceive;
			pmcProtocol = ftProtocolSelfReceive;
		}else if(reachableInternal){
			//we are on same local network so send to this contact using its internal ip
			modeLabel = "IIPR-"+contactType;
			ftIPClientSend = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.INTERNALIP);
			ftPortClientSend = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.HTTPPORT);
			ftProtocolClientSend = "http://";
			
			ftIPSelfReceive = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.INTERNALIP);
			ftPortSelfReceive = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.HTTPPORT);
			ftProtocolSelfReceive = "http://";
			ftContextSelfReceive = "rdx";
			ftContextClientSend = "sdx";
			ftSendMesg = false;
			resolved = true;
			pmcIP=ftIPSelfReceive;
			pmcPort = ftPortSelfReceive;
			pmcProtocol = ftProtocolSelfReceive;
		}else if(reachableExternal){
			//we are not on same local network but reachable though external mapped address
			modeLabel = "EIPR-"+contactType; 
			// Here the send endpoint is this node's own external IP and HTTP port, while receiving
			// targets the contact's external IP.
			ftIPClientSend = service.getNetworkService().getSelfExternalIP();
			ftPortClientSend = Integer.toString(service.getNetworkService().getSelfHttpPort());
			ftProtocolClientSend = "http://";
			
			ftIPSelfReceive = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.EXTERNALIP);
			ftPortSelfReceive = service.getContactsService()
					.getDeviceProperty(contactId, contactKey, INetwork.HTTPPORT);
			ftProtocolSelfReceive = "http://";
			ftContextSelfReceive = "rdx";
			ftContextClientSend = "sdx";
			ftSendMesg = false;
			resolved = true;	
			pmcIP=ftIPSelfReceive;
			pmcPort = ftPortSelfReceive;
			pmcProtocol = ftProtocolSelfReceive;
		}else if(service.getPrivateCloudService().isEndpoint()) {
			//this most probably is going to be endpoint to endpoint communication, so detect if contact in cloud is endpoint or not
			if(service.getPrivateCloudService().isEndpoint(contactId)){
				modeLabel = "RLY.EP-EP-"+contactType;
				ftIPClientSend = service.getContactsService().getRELAYIP(contactId, contactKey);
				ftPortClientSend= service.getContactsService().getRELAYPORT(contactId, contactKey);
				ftProtocolClientSend= service.getContactsService().getRELAYProtocol(contactId, contactKey);
						
				ftIPSelfReceive = ftIPClientSend;
				ftPortSelfReceive= ftPortClientSend;
				ftProtocolSelfReceive= ftProtocolClientSend;
				pmcIP=ftIPSelfReceive;
				pmcPort = ftPortSelfReceive;
				pmcProtocol = ftProtocolSelfReceive;
				ftSendMesg = true;
				resolved = true;
				ftContextClientSend = "sfx";
				ftContextSelfReceive = "rfx";
			}else {
				modeLabel = "RLY.EP-PCCLT-"+contactType;
				// When the contact is not an endpoint, sending goes to this node's own HTTP port
				// on loopback and receiving goes through this node's own relay, using the
				// direct-style contexts.
				ftIPClientSend ="127.0.0.1";
				ftPortClientSend= Integer.toString(service.getNetworkService().getSelfHttpPort());
				ftProtocolClientSend= "http://";
						
				ftIPSelfReceive = service.getContactsService().getSelfRELAYIP();
				ftPortSelfReceive= service.getContactsService().getSelfRELAYPORT();
				ftProtocolSelfReceive= service.getContactsService().getSelfRELAYProtocol();
				pmcIP=ftIPSelfReceive;
				pmcPort = ftPortSelfReceive;
				pmcProtocol = ftProtocolSelfReceive;
				ftSendMesg = false;
				resolved = true;
				ftContextClientSend = "sdx";
				ftContextSelfReceive = "rdx";
			}
	}else if(service.getPrivateCloudService().isClient() &&  service.getPrivateCloudService().isEndpoint(contactId)) {
			modeLabel = "RLY.PCCLT-EP-"+contactType;
			ftIPClientSend = service.getContactsService().getRELAYIP(contactId, contactKey);
			ftPortClientSend= service.getContactsService().getRELAYPORT(contactId, contactKey);
			ftProtocolClientSend= service.getContactsService().getRELAYProtocol(contactId, contactKey);
					
			ftIPSelfReceive = "127.0.0.1";
			ftPortSelfReceive= Integer.toString(service.getNetworkService().getSelfHttpPort());
			ftProtocolSelfReceive= "http://";
			pmcIP = "127.0.0.1";
			pmcPort = Integer.toString(service.getNetworkService().getSelfHttpPort());
			pmcProtocol = "http://";
			ftSendMesg = true;	
			resolved = true;
			ftContextClientSend = "sfx";
			ftContextSelfReceive = "rfx";
		}else if(service.getPrivateCloudService().isServer()) {
			modeLabel = "RLY.PCSVR-"+contactType;
			ftIPClientSend = service.getContactsService().getRELAYIP(contactId, contactKey);
			ftPortClientSend= service.getContactsService().getRELAYPORT(contactId, contactKey);
			ftProtocolClientSend= service.getContactsService().getRELAYProtocol(contactId, contactKey);
					
			ftIPSelfReceive = "127.0.0.1";
			ftPortSelfReceive= Integer.toString(service.getNetworkService().getSelfHttpPort());
			ftProtocolSelfReceive= "http://";
			ftContextSelfReceive = "rfx";
			ftContextClientSend = "sfx";
			ftSendMesg = true;	
			resolved = true;	
			pmcIP=ftIPSelfReceive;
			pmcPort = ftPortSelfReceive;
			pmcProtocol = ftProtocolSelfReceive;
		}else if(service.getPrivateCloudService().isClient()) {
			modeLabel = "RLY.PCCLT-"+contactType;
			// A client whose contact is not an endpoint uses its own relay in both directions.
			ftIPClientSend = service.getContactsService().getSelfRELAYIP();
			ftPortClientSend= service.getContactsService().getSelfRELAYPORT();
			ftProtocolClientSend= service.getContactsService().getSelfRELAYProtocol();
					
			ftIPSelfReceive = ftIPClientSend;
			ftPortSelfReceive= ftPortClientSend;
			ftProtocolSelfReceive=ftProtocolClientSend;
			
			ftContextSelfReceive = "rfx";
			ftContextClientSend = "sfx";
			
			ftSendMesg = true;	
			resolved = true;	
			pmcIP=ftIPClientSend;
			pmcPort = ftPortClientSend;
			pmcProtocol = ftProtocolClientSend;
		}else {
			modeLabel = "RLY-"+contactType;
			// With no private cloud role, both directions use the contact's relay address.
			ftIPClientSend = service.getContactsService().getRELAYIP(contactId, contactKey);
			ftPortClientSend= service.getContactsService().getRELAYPORT(contactId, contactKey);
			ftProtocolClientSend= service.getContactsService().getRELAYProtocol(contactId, contactKey);
					
			ftIPSelfReceive = ftIPClientSend;
			ftPortSelfReceive= ftPortClientSend;
			ftProtocolSelfReceive= ftProtocolClientSend;
			
			ftContextSelfReceive = "rfx";
			ftContextClientSend = "sfx";
			
			ftSendMesg = true;	
			resolved = true;	
			pmcIP=ftIPClientSend;
			pmcPort = ftPortClientSend;
			pmcProtocol = ftProtocolClientSend;
		}
		
		// Supplies a route when no label was assigned: a private cloud client or server uses its
		// own relay, and any other node uses a fixed relay host on port 80 over https.
		if(modeLabel.isEmpty()) {
			//defaults cant be found so will have to relay, in case of client, just use relay of user and resolve anyways.	
			modeLabel = "UNK-"+contactType;
			if(service.getPrivateCloudService().isClient() || service.getPrivateCloudService().isServer()) {
			ftIPClientSend = service.getContactsService().getSelfRELAYIP();
			ftPortClientSend = service.getContactsService().getSelfRELAYPORT();
			ftProtocolClientSend = service.getContactsService().getSelfRELAYProtocol();
							
			ftIPSelfReceive = ftIPClientSend;
			ftPortSelfReceive = ftPortClientSend;
			ftProtocolSelfReceive = ftProtocolClientSend;
							
			ftContextSelfReceive = "rfx";
			ftContextClientSend = "sfx";
			
			ftSendMesg = true;	
			resolved = true;	
			pmcIP=ftIPClientSend;
			pmcPort = ftPortClientSend;
			pmcProtocol = ftProtocolClientSend;
			}else {
				ftIPClientSend = "www.relay.example";
				ftPortClientSend= "80";
				ftProtocolClientSend= "https://";
				
				
				ftIPSelfReceive = ftIPClientSend;
				ftPortSelfReceive= ftPortClientSend;
				ftProtocolSelfReceive= ftProtocolClientSend;
				
				ftContextSelfReceive = "rfx";
				ftContextClientSend = "sfx";
				
				ftSendMesg = true;	
				resolved = true;	
				pmcIP=ftIPClientSend;
				pmcPort = ftPortClientSend;
				pmcProtocol = ftProtocolClientSend;
			}
		}
		// A relay lookup can yield a null or empty host. The pmc endpoint then falls back to the
		// same fixed relay host, and the label gains -pmipnull so toString shows it.
		if(pmcIP==null || pmcIP.isEmpty()) {
			  modeLabel = modeLabel+"-pmipnull";
			  pmcProtocol="https://";
			  pmcPort = "80";
			  pmcIP="www.relay.example";
		  }
	}


	@Override
	public String toString() {
		// Fetches the contact's HTTPPORT property again on each call and puts HTML line breaks and
		// non-breaking spaces before the three endpoint lines.
		return modeLabel+":"+contactId+"#"+contactKey+", port:"+service.getContactsService().getDeviceProperty(contactId, contactKey, INetwork.HTTPPORT)+", isRIIP:"+this.reachableInternal+",isREIP:"+this.reachableExternal+", isRDOM:"+this.reachableDomain+
				", ct:"+this.contactType+", st:"+this.selfPeerType+", sg:"+this.resolved+", contact_ctx:"+this.ftContextClientSend+", self_ctx:"+this.ftContextSelfReceive+", sm:"+this.ftSendMesg+
				"\n<br>&nbsp;&nbsp;FPS:"+this.ftProtocolClientSend+this.ftIPClientSend+":"+this.ftPortClientSend+
				"\n<br>&nbsp;&nbsp;FSG:"+this.ftProtocolSelfReceive+this.ftIPSelfReceive+":"+this.ftPortSelfReceive+
				"\n<br>&nbsp;&nbsp;PMC:"+this.pmcProtocol+this.pmcIP+":"+this.pmcPort+
				"";
				}



	public String getReceiveURLSelfGet() {
		// builds e.g. http://localhost:80/b6/rfx
		StringBuilder builder = new StringBuilder();
		builder.append(ftProtocolSelfReceive);
		builder.append(ftIPSelfReceive);
		if (ftPortSelfReceive != null && !ftPortSelfReceive.equalsIgnoreCase("80")) {
			builder.append(":");
			builder.append(ftPortSelfReceive);
		}
		// The suffix is skipped only when protocol, host and port together appended nothing;
		// StringBuilder appends a null protocol or host as the text "null", which counts as
		// content.
		if (builder.length() > 0) {
			builder.append("/");
			builder.append("b6");
			builder.append("/");
			builder.append(ftContextSelfReceive);
		}
		return builder.toString();
	}
	
	
	
/**
 * Builds the same shape for the send endpoint, but compares the port as a number: "0080" parses to
 * 80 and is dropped, while a null or non-numeric port throws inside the try and is left out.
 */
public String getReceiveURLPeerSend() {
		// builds e.g. http://localhost:80/b6/rfx
		StringBuilder builder = new StringBuilder();
		builder.append(ftProtocolClientSend);
		builder.append(ftIPClientSend);
		try {if (Integer.parseInt(ftPortClientSend)!=80){
			builder.append(":");
			builder.append(ftPortClientSend);
		}}catch (Exception e) {
		}
		if (builder.length() > 0) {
			builder.append("/");
			builder.append("b6");
			builder.append("/");
			builder.append(ftContextClientSend);
		}
		return builder.toString();
	}

}
