package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.IProtocol;
import com.eldanex.core.service.IService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public final class MessageServiceImpl implements IMessageService {

	private IService service;
	private Map<String, String> relayInfo = new HashMap<String, String>();
	private boolean enabled = true;
	private MessageHandler messageHandler;
	private Set<String> directMessages = new HashSet<String>();

	public MessageServiceImpl(IService service) {
		this.service = service;
		directMessages.add(IMessage.MSG_CONTACT_LOGOUT);
		directMessages.add(IMessage.MSG_REMOVEPCFILE);
		directMessages.add(IMessage.MSG_REMOVECONTACT);
		messageHandler = new MessageHandler(service);
	}
	
	private Map<String, ExecutorService> executors = 
			Collections.synchronizedMap(new HashMap<String, ExecutorService>());
	private ExecutorService getExecutor(final String userId) {
		ExecutorService executor = null;;
		synchronized (executors) {
			executor = executors.get(userId);
			if(executor==null) {
				int threadCount = 4;
				ThreadPoolExecutor pool = new ThreadPoolExecutor(threadCount, threadCount,
						60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
				pool.allowCoreThreadTimeOut(true);
				executor = pool;
				executors.put(userId, executor);
			}				
		}				
		return executor;
	}	
	
	public final void close() {	
		synchronized (executors) {
			Collection<ExecutorService> collection = executors.values();
			for(ExecutorService service : collection) {
				try {
					service.shutdown();
					try {
						if (!service.awaitTermination(10, TimeUnit.SECONDS)) {
							service.shutdownNow(); // Cancel currently executing tasks
						}
					} catch (InterruptedException e) {
						// (Re-)Cancel if current thread also interrupted
						service.shutdownNow();
					}
				} catch (Exception e) {
				}
			}
		}
		try {
			messageHandler.shutdown();
		} catch (Exception e) {}					

		try {
			MessageQ.getInstance().close();
		}
		catch(Exception e) {
		}		
	}
	
	
	AtomicLong pendingCount = new AtomicLong(0);

	public final void sendMessage(final String userId, final String deviceId, 
			final String topic, final String body, final String queue) throws Exception {	
		pendingCount.incrementAndGet();
		if(directMessages.contains(topic)) {
			try {
				if(service.getContactsService().isOnline(userId, deviceId)) {
					postMessage(userId, deviceId, topic, body, queue);
				}
			} catch (Exception e) {
			}
		}
		else {
			Runnable o = new Runnable() {
				@Override
				public final void run() {
					Thread.currentThread().setName("B.ms.start:" + userId);
		        	try {
		        		postMessage(userId, deviceId, topic, body, queue);
		        	} catch (Exception e) {
		        
	        		} finally {
	        			pendingCount.decrementAndGet();

						Thread.currentThread().setName("B.ms.end:" + userId);
		        	}
		        }
				
			};

			ExecutorService ex = getExecutor(userId + deviceId);	
			ex.execute(o);
		}
	}

	public final void sendMessage(final String userId, final String deviceId, 
			final String topic, final String body) throws Exception {
		sendMessage(userId, deviceId, topic, body, MessageService.getContactQ(userId, deviceId));	
	}
	
	private Object longPollLock = new Object();
	private void postMessage(final String userId, final String deviceId,
			final String topic, final String body, final String queue) throws Exception {
		if(!enabled) {
			return;
		}
		long t = System.currentTimeMillis();
		String requestBody = MessageService.createMessage(service.getUserService().getSelfID(), 
				service.getNetworkService().getSelfDeviceID(), 
				userId, deviceId, 
				topic, 
				body,
				getRelayInfo());
		Map<String, String> parameters = new HashMap<String, String>();
	    parameters.put(IMessage.QUEUE, queue);
	    parameters.put(IUser.FROM, service.getUserService().getSelfID());
	    parameters.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
	    String messageUrl = getPutMessageUrl(userId, deviceId, "x/pm");
	    try {
	    	NetworkService.post(messageUrl, parameters, requestBody, MessageService.getMessageKey(queue));
	    }
	    catch(Exception e) {
	    	String s = "error sm.to:" + queue + ", to:" + userId + "#" + deviceId + ", t:" + topic;
	    	s += ", url:" + messageUrl;
			s += ", rechecking network status";
			s += ", err:" + LogService.getAllMessages(e);
			LogService.log(s, Level.SEVERE);
			throw e;
		}		        			        			
	}
	
	public final void sendMessageToProxy(final String queue, 
			final String topic, final String body, 
			final Map<String, String> proxyInfo) throws Exception {	   
		Map<String, String> parameters = new HashMap<String, String>();
	    parameters.put(IMessage.QUEUE, queue);
	    parameters.put(IUser.FROM, service.getUserService().getSelfID());
	    parameters.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
	    StringBuilder url = new StringBuilder();
		if(!proxyInfo.isEmpty() && proxyInfo.containsKey(INetwork.RELAYIP)) {
			url.append(proxyInfo.get(INetwork.RELAYHTTPS));			
			String ip = proxyInfo.get(INetwork.RELAYDN);
			if(ip == null || ip.isEmpty()) {
				ip = proxyInfo.get(INetwork.RELAYIP);
			}
			url.append(ip);
			String port = proxyInfo.get(INetwork.RELAYPORT);
			if(port == null || port.isEmpty() 
					|| port.equalsIgnoreCase("80")) {
				port = "";
			}
			else {
				url.append(":");				
			}				
			url.append(port);			
			url.append("/");
			url.append("b6");				
			url.append("/");			
			url.append("x/pm");				
		}
		else {				
			url.append("https://");			
			url.append("www.relay-host.example");	
			url.append("/");
			url.append("b6");				
			url.append("/");			
			url.append("x/pm");
		}			
		
	    try {
	    	NetworkService.post(url.toString(), parameters, 
	    			MessageService.createMessage(
	    				service.getUserService().getSelfID(), 
	    						service.getNetworkService().getSelfDeviceID(),
	    						"Eldanex", 
	    						IEldanex.eldanexSystemDeviceId, 
					topic, 
					body, 
					getRelayInfo()
					), MessageService.getMessageKey(queue));
	    }
	    catch(Exception e) {
	    	throw e;
		} 	    	    	
	}    

	private Map<String, String> getRelayInfo() {
		if(relayInfo.isEmpty()) {
			try {
				relayInfo.put(INetwork.RELAYIP, service.getContactsService().getSelfRELAYIP());
				relayInfo.put(INetwork.RELAYDN, service.getContactsService().getSelfRELAYDN());
				relayInfo.put(INetwork.RELAYPORT, service.getContactsService().getSelfRELAYPORT());
				relayInfo.put(INetwork.RELAYHTTPS, service.getContactsService().getSelfRELAYProtocol());
			}
			catch(Exception e) {								
			}			
		}
		return relayInfo;
	}
	
	public final String getPutMessageUrl(String userid, String deviceId, String context) {
		StringBuilder sb = new StringBuilder();
		PeerEndpoint pe = new PeerEndpoint(service, userid, deviceId);		
		sb.append(pe.pmcProtocol);
		sb.append(pe.pmcIP);
		if(pe.pmcPort != null && !pe.pmcPort.equalsIgnoreCase("80")) {			
			sb.append(":");
			sb.append(pe.pmcPort);
		}
		sb.append("/");			
		sb.append("b6");				
		sb.append("/");			
		sb.append(context);		
		return sb.toString();				
	}
	
	public final String getGetMessageUrl() {
		StringBuilder url = new StringBuilder();
		if(isTestMode()) {
			url.append("http://");
			url.append(EldanexProperties.getProperty(INetwork.RELAYDN));
			url.append(":");
			url.append(EldanexProperties.getProperty(INetwork.RELAYPORT));	
		}			
		else {
			url.append(buildBaseUrl());
		}
		url.append("/");					
		url.append("b6");
		url.append("/x/gm");	
		return url.toString();
	}	

	private String buildBaseUrl() {
		String ip = null;
		String port = null;
		String protocol = null;
		String s = "";
		if(service.getPrivateCloudService().isEndpoint()) {
			ip = EldanexProperties.getProperty(INetwork.RELAYIP);
			port = EldanexProperties.getProperty(INetwork.RELAYPORT);
			boolean https = false;
			try {
				https = EldanexProperties.getBooleanProperty(INetwork.RELAYHTTPS, false);
			} catch (Exception e) {}
			protocol = (https?"https://":"http://");
			s = "EP-" + ip + "#" + port;
		} else if(service.getPrivateCloudService().isClient()) {
			String serverUserId = service.getPrivateCloudService().getServerUserID();
			String serverDeviceId = service.getPrivateCloudService().getServerDeviceID();

			if(service.getContactsService().isReachableDomain(serverUserId, serverDeviceId)) {
				ip = service.getContactsService().getDeviceProperty(serverUserId, serverDeviceId, INetwork.DOMAIN);		
				port = service.getContactsService().getDeviceProperty(serverUserId, serverDeviceId, INetwork.DOMAINPORT);	
				boolean https = true;
				try {
					https = Boolean.parseBoolean(service.getContactsService().getDeviceProperty(serverUserId, serverDeviceId, INetwork.DOMAINHTTPS));
				} catch (Exception e) {}
				protocol = (https?"https://":"http://");
				s = "DIPR-" + serverUserId + "#" + serverDeviceId;
			} else if(service.getContactsService().isReachableEIP(serverUserId, serverDeviceId)) {					
				ip = service.getContactsService().getDeviceProperty(serverUserId, serverDeviceId, INetwork.EXTERNALIP);	
				port = service.getContactsService().getDeviceProperty(serverUserId, serverDeviceId, INetwork.HTTPPORT);					
				protocol = "http://";
				s = "EIPR-" + serverUserId + "#" + serverDeviceId;
			} else if(service.getContactsService().isReachableIIP(serverUserId, serverDeviceId)) {
				ip = service.getContactsService().getDeviceProperty(serverUserId, serverDeviceId, INetwork.INTERNALIP);	
				port = service.getContactsService().getDeviceProperty(serverUserId, serverDeviceId, INetwork.HTTPPORT);					
				protocol = "http://";
				s = "IIPR-" + serverUserId + "#" + serverDeviceId;
			} else { // if accessible via pcr
				ip = service.getContactsService().getSelfRELAYIP();		
				port = service.getContactsService().getSelfRELAYPORT();			
				protocol = service.getContactsService().getSelfRELAYProtocol();
				s = "PCR-" + serverUserId + "#" + serverDeviceId;
			}							
		} else {
			ip = service.getContactsService().getSelfRELAYIP();		
			port = service.getContactsService().getSelfRELAYPORT();			
			protocol = service.getContactsService().getSelfRELAYProtocol();
		}	
		if(ip == null || ip.isEmpty()) {
			ip = service.getContactsService().getSelfRELAYIP();		
			port = service.getContactsService().getSelfRELAYPORT();			
			protocol = service.getContactsService().getSelfRELAYProtocol();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(protocol);
		sb.append(ip);
		if(port != null && !port.equalsIgnoreCase("80")) {			
			sb.append(":");
			sb.append(port);
		}	
		return sb.toString();
	}

	public final String postXMLMessage(String action, String contentTag) throws Exception {		
		StringBuilder parametersXML = new StringBuilder();
		parametersXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		parametersXML.append("<request>");		
		parametersXML.append(XMLUtil.xmlTag(IUser.FROM, service.getUserService().getSelfID()));
		parametersXML.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID()));		

		long accountID = service.getUserService().getAccountId();
		if(accountID > 0) {
			parametersXML.append(XMLUtil.xmlTag(IUser.ACCOUNTID, 
					Long.toString(accountID)));
		}
		
		try {
			parametersXML.append(XMLUtil.xmlTag(IPreferences.INSTALLTYPE, NetworkService.getInstallType().name()));
		}
		catch (Exception e) {
			LogService.log("install type not specified. setting SERVER as default", Level.SEVERE);			
			parametersXML.append(XMLUtil.xmlTag(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.SERVER.name()));			
		}
		
					
		parametersXML.append(contentTag);						
		parametersXML.append("</request>");	
		
		Map<String, String> parameterMap = new HashMap<String, String>();	
		parameterMap.put("a", action);
		boolean useLocal = false;
		if((NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER || 
				NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) && action.equalsIgnoreCase("en")) {
			useLocal = true;	    	
		}
		String url = null;		
		try {
			if(!useLocal) {			
				url = getPostUrl(action);				
			}			
			else {
				int tcpPort = service.getNetworkService().getSelfHttpPort();
				StringBuilder  sb = new StringBuilder();
				sb.append("http://127.0.0.1");
				if(tcpPort != 80) {
					sb.append(":").append(tcpPort);
				}
				sb.append("/");					
				sb.append("b6");
				sb.append("/x/a?a=").append(action);
				url = sb.toString();
			}				
		}
		catch(Exception e) {
			e.printStackTrace();
			url = getPostUrl(action);
		}			
		
		return NetworkService.post(url, parameterMap, parametersXML.toString(), 
				UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());			
	}
	
	public final String getPostUrl(String action) {
		StringBuilder url = new StringBuilder();
		boolean hub = NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER || NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED;
		if(hub && (action.equalsIgnoreCase("l") || action.equalsIgnoreCase("lo"))) {
			if(isTestMode()) {
				url.append("http://");
				url.append(EldanexProperties.getProperty(INetwork.RELAYDN));
				url.append(":");
				url.append(EldanexProperties.getProperty(INetwork.RELAYPORT));
				url.append("/");					
				url.append("b6");				
			}
			else {
				url.append("https://www.relay-host.example");					
				url.append("/");			
				if(NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
					url.append("b4");	
				} else  {
					url.append("b6");						
				}
			}				
		}
		else {	
			url.append(buildBaseUrl());
			url.append("/");	
			url.append(NetworkService.getContext(NetworkService.getInstallType(), action));											
		}			
		url.append("/x/a?a=").append(action);
		return url.toString();			
	}	
	
	private static boolean isTestMode() {
		boolean flag = false;
		try {
			if(System.getProperty("eldanex.testMode") != null && 
					System.getProperty("eldanex.testMode").equalsIgnoreCase("true") && 
					(
							EldanexProperties.hasProperty(INetwork.RELAYDN) || 
							EldanexProperties.hasProperty(INetwork.RELAYIP)
					) && 
							EldanexProperties.hasProperty(INetwork.RELAYPORT)) {
				flag = true;
			}				
		}
		catch(Throwable t) {			
		}
		return flag;
	}
		
	public final void sendEmailToRecipients(String uuid,
			String subject,
			String header,
			byte spaceType,
			final Collection<String> names,
			final Collection<Map<String, String>> userList,
			int n,
			long lastUpdateTime,
			final Map<String, String> meta,
			final boolean hasFiles) {
		boolean optionEmailOwner = false;
		try {
			String s = meta.get(ISpace.SPACE_OPTION_EMAILCOPYSELF);
			optionEmailOwner = Boolean.parseBoolean(s);
		}
		catch(Exception e) {			
		}			

		for(Map<String, String> map : userList ) {
			try {
				String userId = map.get(IUser.USERID);									
				String deviceId = map.get(IUser.DEVICEID);
				if(!service.getContactsService().isOnline(userId, deviceId)) {															
					Collection contactIds = new HashSet();
					contactIds.add(userId);
					StringBuilder sb = new StringBuilder();
					if(hasFiles) {
						sb.append(header);
						WebLinkBuilder webLinkBuilder = new WebLinkBuilder(service);												
						sb.append(webLinkBuilder.getFilesSharedMessage(uuid,
								subject,
								service.getUserService().getSelfID(),
								service.getNetworkService().getSelfDeviceID(),
								userId,
								meta
								));																		
					}
					else {								
						WebLinkBuilder webLinkBuilder = new WebLinkBuilder(service);												
						sb.append(webLinkBuilder.getSecureMessage(uuid,
								subject,
								service.getUserService().getSelfID(),
								service.getNetworkService().getSelfDeviceID(),
								userId,
								meta
								));																											
					}									
					postEmail(contactIds, subject, sb.toString(), optionEmailOwner);
				}
			}
			catch(Exception e) {								
			}						
		}
	}	
	
	public final void sendEmail(Collection<String> to, String subject, String messageText) {
		postEmail(to, subject, messageText, false);
	}
	
	private void postEmail(Collection<String> to, String subject, String messageText, boolean sendCopyToSender) 
	{
		StringBuilder parameterBuilder = new StringBuilder();
		parameterBuilder.append(XMLUtil.xmlTag(IUser.FROM, service.getUserService().getSelfID()));
		parameterBuilder.append(XMLUtil.xmlStartTag(IUser.TO));
		for(String id : to) {
			parameterBuilder.append(XMLUtil.xmlTag(IUser.USERID, id));
		}
		parameterBuilder.append(XMLUtil.xmlEndTag(IUser.TO));
		parameterBuilder.append(XMLUtil.xmlTag(ISpace.SUBJECT, subject));
		parameterBuilder.append(XMLUtil.xmlStartTag(ISpace.DESCRIPTION)).append((new Base64()).encode(messageText.getBytes())).append(XMLUtil.xmlEndTag(ISpace.DESCRIPTION));		
		parameterBuilder.append(XMLUtil.xmlTag(ISpace.SPACE_OPTION_EMAILCOPYSELF, Boolean.toString(sendCopyToSender)));	
		try {
			String response = postXMLMessage("sem", parameterBuilder.toString());							
		}
		catch(Exception e) {
			
		} 
	}

	@Override
	public final void handleMessage(XMLObject xmlobject) {
		messageHandler.dispatch(xmlobject);									
	}

	@Override
	public final void sendSpace(String peerId, String deviceId,
			String spaceId) throws Exception {		
		StringBuilder sb = new StringBuilder();		
		sb.append(XMLUtil.xmlStartTag("spaces"));
		sb.append(service.getSpaceService().getSpaceAsXML(spaceId, true));
		sb.append(XMLUtil.xmlEndTag("spaces"));			
		sendMessage(peerId, deviceId, IMessage.MSG_UPDATES_SENT, sb.toString());	
	}

	@Override
	public final void checkMessagsUntilNoMessages(long timeout) {
		long t1 = System.currentTimeMillis();
		long maxTry = (timeout-5000)/10000;
		if(maxTry <= 0) {
			maxTry = 1;
		}
		if(timeout <= 10000) {
			timeout = 5000;
		}		
		int i = 0;
		service.getPreferencesService().setPref(IPreferences.LONGPOLL, Boolean.TRUE.toString());
		service.getPreferencesService().setPref(IPreferences.LONGPOLL_WAIT_MS, Integer.toString(5000));
		synchronized (longPollLock) {
			while(i<=maxTry && System.currentTimeMillis()-t1 < timeout) {
				try	{					
					synchronized (longPollLock) {
						String queue = service.getNetworkService().getSelfQ();
						boolean longPoll = service.getPreferencesService().getBooleanPref(IPreferences.LONGPOLL, true);
						long longPollWaitMs = 10000;
						if(service.getPrivateCloudService().isClient()) {
							longPollWaitMs = 600000;
						} else {
							if(service.getUserService().getDeviceType() == IUser.DEVICETYPE_DESKTOP) {
								longPollWaitMs = service.getPreferencesService().getLongPref(IPreferences.LONGPOLL_WAIT_MS, IPreferences.LONGPOLL_WAIT_MS_DEFAULT);
							}
						}
						XMLObject xmlObject = fetchMessage(queue, longPoll, longPollWaitMs);
						String topic = xmlObject.getNodeText("/" + IMessage.TOPIC);															
						if(topic.equalsIgnoreCase(IMessage.MSG_NOMESSAGE)) {
							i++;
						}
						else {
							i = 0;								
							handleMessage(xmlObject);
						}					
					}
				}
				catch(Exception e) {	
				}
			}
		}			
		
	}	
	
	@Override
	public final XMLObject checkMessage() throws Exception {
		
		long t = System.currentTimeMillis();
		UUID uuid = UUID.randomUUID();
		

		String queue = service.getNetworkService().getSelfQ();
		boolean longPoll = service.getPreferencesService().getBooleanPref(IPreferences.LONGPOLL, true);
		long longPollWaitMs = 10000;
		if(service.getPrivateCloudService().isServer()) {
			longPoll = true;
		} else {		
			longPollWaitMs = service.getPreferencesService().getLongPref(IPreferences.LONGPOLL_WAIT_MS, IPreferences.LONGPOLL_WAIT_MS_DEFAULT);
		}	
		XMLObject xmlObject = fetchMessage(queue, longPoll, longPollWaitMs);
		
		String topic = xmlObject.getNodeText("/" + IMessage.TOPIC);		
		
		handleMessage(xmlObject);

		return xmlObject;				
	}
	
	private XMLObject fetchMessage(String queue, boolean longPoll, long longPollWaitMs) throws Exception {
		XMLObject xmlObject = null;
		if(service.getPrivateCloudService().isServer()) {			
			byte[] message = (byte[])MessageQ.getInstance().getQ(queue).getUntilAvailable();				
			xmlObject = new XMLObject(EncryptionService.deCrypt(message, MessageService.getMessageKey(queue)));
		} else {
			String response = IMessage.MSG_NOMESSAGE;
			long t = System.currentTimeMillis();
			Map<String, String> parameters = new HashMap<String, String>();
    		try {
    			String sharedKey = MessageService.getMessageKey(queue);
				parameters.put(IMessage.QUEUE, queue);
				parameters.put(IMessage.LONGPOLL, Boolean.toString(longPoll));
				parameters.put(IMessage.LONGPOLLVAL, Long.toString(longPollWaitMs));
				parameters.put(IUser.ACCOUNTID, Long.toString(service.getUserService().getAccountId()));
				parameters.put(IUser.FROM, service.getUserService().getSelfID());
				parameters.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
				response = NetworkService.post(getGetMessageUrl(), parameters, 
                		service.getUserService().getSelfID(), sharedKey);
				// strip characters that are not allowed in XML 1.0
				response = response.replaceAll("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
				xmlObject = new XMLObject(response);
    		}
    		catch(Exception e) {
				throw e;
			} 			
		}
		
		return xmlObject;		
	}
	
	public final String sendFCMNotification(String peerId,
			String deviceId,
			Map<String, String> payload) {
		try {
			if(service.getContactsService().isDeviceMobile(peerId, deviceId)) {			
				StringBuilder parameters = new StringBuilder();
				parameters.append(XMLUtil.xmlTag(IUser.FROM, service.getUserService().getSelfID()));
				parameters.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID()));
				parameters.append(XMLUtil.xmlTag(IUser.TO, peerId));
				parameters.append(XMLUtil.xmlTag(IUser.DEVICEIDTO, deviceId));
				parameters.append(XMLUtil.xmlTag(IMessage.FCMPAYLOAD, EncryptionService.encryptMap(payload)));																						
				return postXMLMessage("fcmnotfn", parameters.toString());			
			}							
		}
		catch(Exception e) {
		}		
		return null;
	}

	@Override
	public final void setProtocolHandler(String topic, IProtocol protocol) {
		messageHandler.setProtocol(topic, protocol);		
	}

}
