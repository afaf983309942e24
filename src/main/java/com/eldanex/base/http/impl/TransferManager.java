/*
 * Tracks file transfers in a static map keyed by the transaction id header. A receiver or sender
 * request looks up the transfer for its id, replacing one that is still running, and then hands
 * request and response to it. Whatever the outcome, the entry is removed when the call returns. If
 * the hand-off fails, releaseSession queues an encrypted transfer-aborted message for the affected
 * contact and device. Buffer settings are read from properties with fixed fallbacks.
 */
package com.eldanex.base.http.impl;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.MessageQ;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TransferManager {
	/**
	 * The transaction id is the key, and it cannot be null because ConcurrentHashMap rejects null
	 * keys.
	 */
	private static Map<String, Transfer> transfers = new ConcurrentHashMap<String, Transfer>();

	public static int getInProgressTransferCount() {
		synchronized (transfers) {
			return transfers.size();
		}
	}
	
	public static int getBufferSize() {
		// 262144 is used only if reading the property throws.
		int bufSize = 262144;

		try {
			bufSize = EldanexProperties.getIntegerProperty(IPreferences.BUFFER, IPreferences.BUFFER_DEFAULT);
		} catch (Exception e) {
		}
		return bufSize;
	}
	
	public static int getBufferMultiplier() {
		// -1 is returned only if reading the property throws.
		int bufCount = -1;

		try {
			bufCount = EldanexProperties.getIntegerProperty(IPreferences.BUFFER_COUNT, IPreferences.BUFFER_COUNT_DEFAULT);
		} catch (Exception e) {
		}
		return bufCount;
	}

	public static String getXfers() {
		StringBuilder html = new StringBuilder();

		// The legend shows the number of registered transfers, and a transfer whose toString
		// throws is left out.
		html.append("<fieldset><legend>FXFERS.SVR.").append(transfers.size()).append("</legend>");
		for (Transfer t : transfers.values()) {
			try {
				html.append(t.toString()).append("<br>");
			} catch (Exception e) {
				// quiet
			}
		}
		html.append("</fieldset>");
		return html.toString();
	}

	public static void addReceiver(HttpRequest request, HttpResponse response) {
		String id = null;
		String txnId = null;

		Map<String, String> headerMap = new HashMap<String, String>();
		Transfer xfer;
		try {
			// The request headers are copied so the added RCLI and RIP entries stay out of the
			// request itself.
			headerMap.putAll(request.getHeaders());

			headerMap.put("RCLI", headerMap.get(IUser.CLIENT));
			id = headerMap.get(IUser.TXNID);
			headerMap.put("RIP", request.getRemoteAddr());
			txnId = headerMap.get(IUser.TXNID);
			// A transfer that is not running is reused so this party joins it, while a running one
			// is interrupted and replaced. A null id makes get throw, which lands in the catch
			// below.
			synchronized (transfers) {
				xfer = transfers.get(id);
				if (xfer != null) {
					if (xfer.running) {
						try {
							xfer.interrupt();
						} catch (Exception e) {
						}
						(transfers).remove(id);
						xfer = null;
					}
				}
				if (xfer == null) {
					xfer = new Transfer();
					(transfers).put(headerMap.get(IUser.TXNID), xfer);
				}
			}
			xfer.receive(request, response, headerMap);
		} catch (Exception e) {
			try {
				// On failure the party named by the request's TO and DEVICEIDTO headers is told
				// the transfer was aborted.
				releaseSession(request.getHeader(IUser.TO), request.getHeader(IUser.DEVICEIDTO), request.getHeader(IUser.TXNID));
			} catch (Exception e2) {
			}
		} finally {
			// The entry is removed whether or not the transfer succeeded.
			releaseTxn(txnId);
		}
	}

	public static void addSender(HttpRequest request, HttpResponse response) {
		String id = null;
		Map<String, String> headerMap = new HashMap<String, String>();
		String txnId = null;

		Transfer xfer;
		try {
			headerMap.putAll(request.getHeaders());

			headerMap.put("SCLI", headerMap.get(IUser.CLIENT));
			id = headerMap.get(IUser.TXNID);
			headerMap.put("SIP", request.getRemoteAddr());
			txnId = headerMap.get(IUser.TXNID);

			synchronized (transfers) {
				xfer = transfers.get(id);
				if (xfer != null) {
					if (xfer.running) {
						try {
							xfer.interrupt();
						} catch (Exception e) {
						}
						transfers.remove(id);
						xfer = null;
					}
				}

				if (xfer == null) {
					xfer = new Transfer();
					transfers.put(headerMap.get(IUser.TXNID), xfer);
				}
			}
			xfer.send(request, response, headerMap);
		} catch (Exception e) {
			try {
				// On failure the party named by the request's FROM and DEVICEIDFROM headers is
				// notified.
				releaseSession(request.getHeader(IUser.FROM), request.getHeader(IUser.DEVICEIDFROM), request.getHeader(IUser.TXNID));
			} catch (Exception e2) {
			}
		} finally {
			releaseTxn(txnId);
		}
	}

	public static void releaseTxn(String txnId) {
		synchronized (transfers) {
			try {
				// A null id makes remove throw, and that is swallowed here.
				transfers.remove(txnId);
			} catch (Exception e) {
			}
		}
	}

	public static void close() {
		// Each transfer releases its sessions, but the entries stay in the map.
		for (Transfer xfr : transfers.values()) {
			xfr.releaseSessions();
		}
	}

	static void releaseSession(String contact, String resource, String transfer) {
		try {
			String key = "";
			// The abort message carries the transfer id and is encrypted with the key of the
			// contact's queue before being added to it, and any failure is ignored.
			String queue = MessageService.getContactQ(contact, resource);

			String msg = MessageService.createMessage("Eldanex", IEldanex.eldanexSystemDeviceId, contact, resource, IMessage.MSG_XFERABORTED, transfer);

			key = MessageService.getMessageKey(queue);
			MessageQ.getInstance().getQ(queue).add(EncryptionService.enCrypt(msg, key));
		} catch (Exception e1) {
		}
	}
}
