/*
 * Gathers network settings as interface constants. Property keys come from the names of PROPS
 * constants and peer type bytes come from TYPE, both reached unqualified through the inherited
 * com.eldanex.base.impl.INetwork. Alongside them sit fixed ports, HTTP timeouts in milliseconds,
 * buffer sizes in bytes and string option lists. The buffer constants build on one another, with
 * BUFFER aliasing BUFFER_256K. The string arrays and the TRANSPORT enum list choices a caller
 * picks from, and TRANSPORT_DEFAULT names the starting choice.
 */
package com.eldanex.base.service;

public interface INetwork extends com.eldanex.base.impl.INetwork
{
	/**
	 * Holds ten strings, one per compression level 0 to 9, matching the range given for the
	 * COMPRESSION key. The array reference is final but its entries are not, so every user of this
	 * shared array should treat it as read-only.
	 */
	String[]	compressionStrings							= new String[]{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	int			httpPort									= 1212;
	int			httpPortDesktopSync							= 1214;
	int			httpPortDesktopChat							= 1216;

	// Peer Types
	byte 		PEER_BASIC									= TYPE.PEER_BASIC.value();		// Basic Peer
	byte 		PEER_HTTP_LOCAL								= TYPE.PEER_HTTP_LOCAL.value();	// Local Http Peer
	byte 		PEER_HTTP_EXT								= TYPE.PEER_HTTP_EXT.value();	// External Http Peer

	String		EXTERNALIP									= PROPS.EXTERNALIP.name();
	String		INTERNALIP									= PROPS.INTERNALIP.name();
	String		EXTERNALIP_PREV								= PROPS.EXTERNALIP_PREV.name();
	String		INTERNALIP_PREV								= PROPS.INTERNALIP_PREV.name();
	String		HTTPPORT									= PROPS.HTTPPORT.name();
	String		ADMINPORT									= PROPS.ADMINPORT.name();
	String		ADMINPORTSSL								= PROPS.ADMINPORTSSL.name();
	String 		IP											= PROPS.IP.name();
	String		ENCRYPTED									= PROPS.ENCRYPTED.name();
	String		COMPRESSION									= PROPS.COMPRESSION.name();		// ranges from 0 - 9, 0 => no compression
	String 		ISONLINE 									= PROPS.ISONLINE.name();
	String 		PEERTYPE 									= PROPS.PEERTYPE.name();
	String 		ISLAN 										= PROPS.ISLAN.name();
	String		PINGCOUNT									= PROPS.PINGCOUNT.name();		// Count for ping sent

	@Deprecated
	String        RELAYID                                               = PROPS.RELAYID.name();
	String        RELAYIP                                               = PROPS.RELAYIP.name();
	String		RELAYDN										= PROPS.RELAYDN.name();
	String		RELAYPORT									= PROPS.RELAYPORT.name();
	String		RELAYPROTOCOL								= PROPS.RELAYPROTOCOL.name();
	String		RELAYHTTPS									= PROPS.RELAYHTTPS.name();

	String		DOMAIN										= PROPS.DOMAIN.name();
	String		DOMAINPORT									= PROPS.DOMAINPORT.name();
	String		DOMAINPROTOCOL								= PROPS.DOMAINPROTOCOL.name();
	String		DOMAINHTTPS									= PROPS.DOMAINHTTPS.name();
	String		DOMAINCONTEXT								= PROPS.DOMAINCONTEXT.name();

	String		SERVER_DOMAIN								= PROPS.SERVER_DOMAIN.name();
	String		SERVER_DOMAINPORT							= PROPS.SERVER_DOMAINPORT.name();
	String		SERVER_DOMAINPROTOCOL						= PROPS.SERVER_DOMAINPROTOCOL.name();
	String		SERVER_DOMAINCONTEXT						= PROPS.SERVER_DOMAINCONTEXT.name();

	String		SESSIONID									= PROPS.SESSIONID.name();

	String		PCSERVER_EXTERNALIP							= PROPS.PCSERVER_EXTERNALIP.name();
	String		PCSERVER_INTERNALIP							= PROPS.PCSERVER_INTERNALIP.name();
	String		PCSERVER_HTTPPORT							= PROPS.PCSERVER_HTTPPORT.name();
	String		IS_IIP_REACHABLE							= PROPS.IS_IIP_REACHABLE.name();
	String		IS_EIP_REACHABLE							= PROPS.IS_EIP_REACHABLE.name();
	String		IS_DOMAIN_REACHABLE							= PROPS.IS_DOMAIN_REACHABLE.name();

	String		ISPRIVATECLOUD_ENDPOINT						= PROPS.ISPRIVATECLOUD_ENDPOINT.name();
	String		TRANSPORT_TYPE								= PROPS.TRANSPORT_TYPE.name();

	String		ISPRIVATECLOUD								= PROPS.ISPRIVATECLOUD.name();
	String      DETECTEDIP                                  = PROPS.DETECTEDIP.name();
	String 		LASTLOGINDATE 								= PROPS.LASTLOGINDATE.name();
	String		FILE_TRANSFER_THREADS						= PROPS.FILE_TRANSFER_THREADS.name();

	// Timeouts in milliseconds
	int		timeoutHttpRead								= 65000;
	int		timeoutHttpConnect							= 60000;
	int		timeoutHttpFileReceiveRead					= 30000;
	int		timeoutWait									= 60000;

	/**
	 * At 40000 ms this mark falls before the 60000 ms timeoutHttpConnect, so a connect that passes
	 * it still has 20000 ms left before the timeout is reached.
	 */
	int		warningHttpConnect							= 40000;

	int		HTTP_PORT_CHECK_TIMEOUT						= 3000;

	int		maxPingCountsToMarkOffline					= 5;

	/**
	 * The default relay port is kept as the string "80", unlike the int port constants such as
	 * httpPort.
	 */
	String		RELAYIP_DEFAULT								= "www.eldanex.com";
	String		RELAYPORT_DEFAULT							= "80";

	int			DEFAULT_BUFFER_SIZE							= 64 * 1024;
	/**
	 * KBITS is a long of 8 * 1024 = 8192, so any int multiplied by it is computed in long
	 * arithmetic.
	 */
	long		KBITS										= 8 * 1024;
	int			BUFFER_2048K								= 2048 * 1024;
	int			BUFFER_1024K								= 1024 * 1024;
	int			BUFFER_512K									= 512 * 1024;
	int			BUFFER_256K									= 256 * 1024;
	int			BUFFER_128K									= 128 * 1024;
	int			BUFFER_96K									= 96256;
	int			BUFFER_64K									= 64 * 1024;
	int			BUFFER_56K									= 56 * 1024;
	int			BUFFER_32K									= 32 * 1024;
	int			BUFFER_16K									= 16 * 1024;
	int			BUFFER_8K									= 8 * 1024;
	int			BUFFER_4K									= 4 * 1024;
	int			BUFFER_2K									= 2 * 1024;
	int			BUFFER_1K									= 1024;
	/**
	 * BUFFER resolves to BUFFER_256K, that is 262144 bytes; repointing it changes every user of
	 * BUFFER but leaves BUFFER_256K itself unchanged.
	 */
	int			BUFFER										= BUFFER_256K;	// 256KB
	/**
	 * Thread.MAX_PRIORITY is 10 on the Java platform.
	 */
	int			SEND_RCV_THREAD_PRIORITY					= Thread.MAX_PRIORITY;

	String		agent1										= "Mozilla/5.0 (compatible)";

	int			FILE_TRANSFER_THREADS_DEFAULT				= 10;
	/**
	 * Lists "-1" first, then powers of two from 4096 to 2097152, each double the last. These equal
	 * BUFFER_4K through BUFFER_2048K in bytes; for example, 262144 is BUFFER_256K.
	 */
	String[]	bufferSizeInKB								= new String[]{ Integer.toString(-1),
			Integer.toString(4096),
			Integer.toString(8192),
			Integer.toString(16384),
			Integer.toString(32768),
			Integer.toString(65536),
			Integer.toString(131072),
			Integer.toString(262144),
			Integer.toString(524288),
			Integer.toString(1048576),
			Integer.toString(2097152)
	};
	/**
	 * Holds 22 entries: "-1" followed by "0" through "20".
	 */
	String[]	buffersCount								= new String[]{ "-1", "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20" };
	boolean		useSockets									= false;


	/**
	 * The product 1024 * 1024 * 1024 is 1073741824 bytes, below Integer.MAX_VALUE of 2147483647,
	 * so this int product does not overflow; one more factor of 2 would.
	 */
	int			BW_TEST_DATA_SIZE							= 1024*1024*1024;

	String		protocolHttp								= "http://";
	String		protocolHttps								= "https://";

	// Transport implementations: HttpURLConnection and socket
	public enum TRANSPORT	{ HUC, SOCKET };

	/**
	 * TRANSPORT_DEFAULT is HUC and useSockets is false, so both defaults point away from the
	 * SOCKET transport.
	 */
	TRANSPORT	TRANSPORT_DEFAULT							= TRANSPORT.HUC;
}
