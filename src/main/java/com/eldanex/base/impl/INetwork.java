/*
 * Lists network property names, an empty client-type enum, and three peer types stored as bytes 0
 * to 2 and read through value().
 */
package com.eldanex.base.impl;

public interface INetwork
{
    enum PROPS
    {
        HTTPPORT,
        ADMINPORT,
        ADMINPORTSSL,

        ISLAN,
        DETECTEDIP,
        IP,
        EXTERNALIP,
        EXTERNALIP_PREV,    // Previous value
        INTERNALIP,
        INTERNALIP_PREV,

        RELAYPROTOCOL,
        RELAYDN,
        RELAYIP,
        RELAYPORT,
        RELAYIP_DEFAULT,
        RELAYHTTPS,
        RELAYID,

        DOMAINPROTOCOL,
        DOMAIN,
        DOMAINPORT,
        DOMAINHTTPS,
        DOMAINCONTEXT,

        SERVER_DOMAINPROTOCOL,
        SERVER_DOMAIN,
        SERVER_DOMAINPORT,
        SERVER_DOMAINCONTEXT,

        PCSERVER_EXTERNALIP,
        PCSERVER_INTERNALIP,
        PCSERVER_HTTPPORT,

        PEERTYPE,
        DEVICE_ISPUBLIC,

        ISONLINE,
        ENCRYPTED,

        PINGCOUNT,
        COMPRESSION,
        ISPRIVATECLOUD,

        LASTLOGINDATE,

        FILE_TRANSFER_THREADS,
        SESSIONID,
        TRANSPORT_TYPE,
        ISPRIVATECLOUD_ENDPOINT,
        IS_IIP_REACHABLE,
        IS_EIP_REACHABLE,
        IS_DOMAIN_REACHABLE

    }

    /**
     * With no constants, values() returns an empty array and valueOf throws
     * IllegalArgumentException for any name.
     */
    enum CLIENT_TYPE
    {

    }

    /**
     * Each code is distinct, so a byte maps back to at most one constant.
     */
    enum TYPE
    {
        PEER_BASIC((byte)0),
        PEER_HTTP_LOCAL((byte)1),
        PEER_HTTP_EXT((byte)2);

        private byte code;
        /**
         * Accepts any Number and keeps only its low byte, so 0, 1 and 2 pass through unchanged.
         */
        TYPE(Number code) {
            this.code=code.byteValue();
        }

        public final byte value()
        {
            return code;
        }
    }

}
