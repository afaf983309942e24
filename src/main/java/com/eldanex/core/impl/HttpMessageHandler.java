/*
 * Serves the node's HTTP endpoints for queued messages, encrypted requests and direct file
 * transfer, handing each request to a service reached through the shared core service. putMessage
 * either decrypts and handles a message addressed to this node's own queue, or stores the raw
 * bytes in the named queue of the process-wide MessageQ. getMessage later takes bytes from that
 * same queue, waiting or not. action decrypts a request with a key derived from a fixed secret,
 * passes it to the private cloud service and encrypts the reply the same way. get and post stream
 * files through the file transfer service, report failures to the files service and rethrow. One
 * running flag, cleared by close, makes only the two message methods return at once without
 * answering.
 */
package com.eldanex.core.impl;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.ErrorDetector;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public final class HttpMessageHandler implements IHttpService {
	private IService coreService;
	/**
	 * Starts true; once close clears it, putMessage and getMessage return before reading the
	 * request or writing any response, while action, get and post go on serving.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);

	public HttpMessageHandler(IService coreService) {
		this.coreService = coreService;
	}

	public final void close() {
		this.running.set(false);
	}

	@Override
	public final void putMessage(HttpRequest r, HttpResponse s) {
		if (!this.running.get()) { return; }
		String mid = null;
		try {
			mid = r.getHeader(IMessage.QUEUE);
			// Naming the worker thread with the queue id makes a thread dump show which queue it
			// serves; the finally block renames it to the done form on every path.
			Thread.currentThread().setName("B.http.pm.start:" + mid);
			// Without a queue header nothing is read and no status is written.
			if (mid != null) {
				if (mid.equalsIgnoreCase(this.coreService.getNetworkService().getSelfQ())) {
					// message addressed to this node's own queue: decrypt and handle locally
					HttpRequest hr = r;
					HttpMessageHandler hmh = this;
					InputStream is = hr.getInputStream();
					long contentlength;
					String xml;
					// A positive Content-Length bounds the read; zero or a negative value selects
					// the readEnc overload that takes no length.
					if ((contentlength = hr.getContentLength()) > 0) {
						xml = EncryptionService.readEnc(is, MessageService.getMessageKey(hmh.coreService.getNetworkService().getSelfQ()), contentlength);
					} else {
						xml = EncryptionService.readEnc(is, MessageService.getMessageKey(hmh.coreService.getNetworkService().getSelfQ()));
					}
					XMLObject xo = new XMLObject(xml);
					hmh.coreService.getMessageService().handleMessage(xo);
				} else {
					// Messages for other queues are not decrypted here; their bytes are stored as
					// received, for a later getMessage on that queue to return unchanged.
					byte[] xml;
					long contentlength;
					if ((contentlength = r.getContentLength()) > 0) {
						xml = IOService.readStreamIntoByteArray(r.getInputStream(), contentlength);
					} else {
						xml = IOService.readStreamIntoByteArray(r.getInputStream());
					}
					MessageQ.getInstance().getQ(mid).add(xml);
				}
				// A 200 goes back after either branch; the inner catch absorbs a failure while
				// writing it.
				try {
					HttpResponse resp = s;
					try {
						resp.setStatus("200");
						resp.writeHeaders();
					} catch (Exception err) {
					}
				} catch (Exception err) {
					logError("PM", new Exception("Error writing response back", err), r);
				}
			}
		} catch (Exception err) {
			// A failure while reading, decrypting or handling is logged with the request, and no
			// status is written.
			logError("PM", err, r);
		} finally {
			Thread.currentThread().setName("B.http.pm.done:" + mid);
		}
	}

	/**
	 * Builds one SEVERE entry from the "Error.WS." prefix, the location tag, the request's
	 * toString and the text LogService.getAllMessages collects from err.
	 */
	private static final void logError(String location, Throwable err, HttpRequest mi) {
		StringBuilder sb = new StringBuilder();
		sb.append("Error.WS.").append(location).append(", ").append(mi.toString());
		sb.append("\nDetails:").append(LogService.getAllMessages(err));
		LogService.log(sb.toString(), Level.SEVERE);
	}

	@Override
	public final void getMessage(HttpRequest r, HttpResponse s) {
		if (!this.running.get()) { return; }
		long start = System.currentTimeMillis();
		String mid = null;
		try {
			Map<String, String> qs = r.getHeaders();
			mid = qs.get(IMessage.QUEUE);
			start = System.currentTimeMillis();
			Thread.currentThread().setName("B.http.gm.start:" + mid);
			if (mid != null) {
				// Boolean.parseBoolean returns false for a missing header or any value other than
				// "true" (case ignored), so the client must send "true" to get the timed wait.
				boolean longpoll = true;
				try {
					longpoll = Boolean.parseBoolean(qs.get(IPreferences.LONGPOLL));
				} catch (Exception err) {
				}
				// Defaults to 10000 ms when the header is missing or not a number; a header of
				// "2500" waits at most 2500 ms for a queued item.
				long milliseconds = 10000L;
				try {
					milliseconds = Long.parseLong(qs.get(IMessage.LONGPOLLVAL));
				} catch (Exception err) {
				}
				Object xo;
				if (longpoll) {
					xo = MessageQ.getInstance().getQ(mid).get(milliseconds, TimeUnit.MILLISECONDS);
				} else {
					xo = MessageQ.getInstance().getQ(mid).get();
				}
				// An empty queue or an expired wait is answered with the prebuilt no-message
				// envelope, encrypted with this queue's key.
				if (xo == null) {
					xo = EncryptionService.enCrypt(this.noMessageXml, MessageService.getMessageKey(mid));
				}
				// Queue items are the byte arrays stored by putMessage, hence the cast.
				byte[] bytes = (byte[]) xo;
				// Content-Length and status must be set before writeHeaders sends them; the body
				// follows.
				s.addHeader("Content-Length", Integer.toString(bytes.length));
				s.setContentType("application/octet-stream");
				s.setStatus("200");
				s.writeHeaders();
				s.write(bytes);
				s.flush();
				try {
					new XMLObject(EncryptionService.deCrypt(bytes, MessageService.getMessageKey(mid)));
				} catch (Exception err) {
					err.getMessage();
				}
			} else {
				// Without a queue header only headers go out, with no body.
				s.writeHeaders();
			}
		} catch (Throwable err) {
			try {
				byte[] xml = EncryptionService.enCrypt(this.noMessageXml, MessageService.getMessageKey(mid));
				s.setContentLength(xml.length);
				s.setContentType("application/octet-stream");
				s.setStatus("200");
				OutputStream out = s.getOutputStream();
				out.write(xml);
				out.flush();
			} catch (Exception err2) {
			}
		} finally {
			Thread.currentThread().setName("B.http.gm.done:" + mid);
		}
	}

	/**
	 * Request and reply are both encrypted with the string form of a name-based (MD5, version 3)
	 * UUID made from IEnc.SK2's default-charset bytes, so the key is the same on every call;
	 * header "a" is passed on as the address book.
	 */
	@Override
	public final void action(HttpRequest r, HttpResponse s) {
		try {
			String addressbook = r.getHeader("a");
			long contentlength;
			String strxml;
			if ((contentlength = r.getContentLength()) > 0) {
				strxml = EncryptionService.readEnc(r.getInputStream(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString(), contentlength);
			} else {
				strxml = EncryptionService.readEnc(r.getInputStream(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
			}
			XMLObject xml = new XMLObject(strxml);
			byte[] bytes = EncryptionService.enCrypt(this.coreService.getPrivateCloudService().handleRequest(addressbook, xml), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
			s.setContentLength(bytes.length);
			s.setContentType("application/octet-stream");
			s.writeHeaders();
			s.write(bytes);
		} catch (Exception err) {
			// A failure is logged with all request headers; if it comes before the write, the
			// client gets no body.
			LogService.log("WA.headers " + r.getHeaders() + ", err:" + err, Level.SEVERE);
		}
	}

	/**
	 * Streams a file to the caller; a missing file id or filename becomes a random UUID, and a
	 * missing recipient becomes this node's own user id.
	 */
	@Override
	public final void get(HttpRequest r, HttpResponse s) throws Exception {
		Thread.currentThread().setName("B.http.get.start:");
		String toUserId = null;
		String toDeviceId = "";
		String conversationId = null;
		String fileId = null;
		try {
			if ((fileId = r.getHeader(IFile.FILEID)) == null) {
				fileId = UUID.randomUUID().toString();
			}
			if ((toUserId = r.getHeader(IUser.TO)) == null) {
				toUserId = this.coreService.getUserService().getSelfID();
			}
			Thread.currentThread().setName("B.http.g.start:" + toUserId);
			String filename;
			if ((filename = r.getHeader(IFile.FILENAME)) == null) {
				filename = UUID.randomUUID().toString();
			}
			conversationId = r.getHeader(ISpace.SPACEID);
			try {
				Long.parseLong(r.getHeader(IFile.SIZE));
			} catch (Exception err) {
			}
			// Offset defaults to 0 when the header is missing or not a number.
			long offset = 0;
			try {
				offset = Long.parseLong(r.getHeader(IUser.OFFSET));
			} catch (Exception err) {
			}
			String remoteIP = r.getRemoteAddr();
			// A "RIP" header, when present, replaces the socket's remote address.
			if (r.getHeader("RIP") != null) {
				remoteIP = r.getHeader("RIP");
			}
			String client = r.getHeader(IUser.CLIENT);
			// Boolean.valueOf returns false for a missing header, so web pickup is off unless the
			// header reads "true".
			boolean isWebPickup = Boolean.valueOf(r.getHeader(IUser.WP));
			toDeviceId = r.getHeader(IUser.DEVICEIDTO);
			String action;
			if ((action = r.getHeader("action")) == null) {
				action = "";
			}
			String route = r.getHeader("wap");
			boolean encrypted = false;
			try {
				encrypted = Boolean.parseBoolean(r.getHeader(INetwork.ENCRYPTED));
			} catch (Exception err) {
			}
			int compression = 0;
			try {
				compression = Integer.parseInt(r.getHeader(INetwork.COMPRESSION));
			} catch (Exception err) {
			}
			String[] files = null;
			try {
				// "files" is a comma-separated list; when the header is missing, split throws on
				// null and files stays null.
				files = r.getHeader("files").split(",");
			} catch (Exception err) {
			}
			// The filename header must be added before writeHeaders sends the headers;
			// sendFileDirect then writes the body to the output stream. Note fileId is passed
			// twice.
			s.addHeader(IFile.FILENAME, filename);
			s.writeHeaders();
			this.coreService.getFileTransferService().sendFileDirect(s.getOutputStream(), toUserId, toDeviceId, conversationId, fileId, offset,
					encrypted, compression, isWebPickup, remoteIP, client, fileId, action, route, files);
		} catch (Exception err) {
			logError("EXPN.GF", err, r);
			// The error is reported with this node as sender and the requested user and device as
			// receiver, then rethrown to the caller.
			s.writeHeaders();
			ErrorDetector errorDetector = new ErrorDetector(err);
			this.coreService.getFilesService().handleError(conversationId, fileId, this.coreService.getUserService().getSelfID(),
					this.coreService.getNetworkService().getSelfDeviceID(), toUserId, toDeviceId, errorDetector.errorCode.name(),
					errorDetector.errorMessage);
			throw err;
		} finally {
			// With chunked encoding, a zero-length chunk and blank line end the body, on success
			// and failure alike.
			if (s.isChunked()) {
				s.print("0\r\n\r\n");
			}
			s.flush();
			Thread.currentThread().setName("B.http.g.done:" + toUserId);
		}
	}

	/**
	 * Receives a file upload; missing file id or sender headers throw straight into the error
	 * path, before any body is read.
	 */
	@Override
	public final void post(HttpRequest r, HttpResponse s) throws Exception {
		String fromUserId = null;
		String fromDeviceId = "";
		String conversationId = null;
		String fileId = null;
		try {
			if ((fileId = r.getHeader(IFile.FILEID)) == null) { throw new Exception("fileid is null"); }
			if ((fromUserId = r.getHeader(IUser.FROM)) == null) { throw new Exception("from is null"); }
			Thread.currentThread().setName("B.http.p.start:" + fromUserId);
			long size = 0;
			try {
				size = Long.parseLong(r.getHeader(IFile.SIZE));
			} catch (Exception err) {
			}
			String fileName = r.getHeader(IFile.FILENAME);
			if (fileName != null) {
				try {
					// Filename, subject and description arrive URL-encoded as UTF-8; if decoding
					// fails the raw header value is kept.
					fileName = URLDecoder.decode(fileName, "UTF-8");
				} catch (Exception err) {
				}
			}
			conversationId = r.getHeader(ISpace.SPACEID);
			String parentConversationId = r.getHeader(ISpace.PARENTSPACEID);
			String subject = r.getHeader(ISpace.SUBJECT);
			long offset = 0;
			if (subject != null) {
				try {
					subject = URLDecoder.decode(subject, "UTF-8");
				} catch (Exception err) {
				}
			}
			// An empty subject falls back to the conversation's stored subject, then to the parent
			// conversation's; failed lookups are ignored, so it may stay null or empty.
			if (subject == null || subject.isEmpty()) {
				try {
					subject = this.coreService.getSpaceService().getSpaceById(conversationId).get(ISpace.SUBJECT);
				} catch (Exception err) {
				}
			}
			if (subject == null || subject.isEmpty()) {
				try {
					subject = this.coreService.getSpaceService().getSpaceById(parentConversationId).get(ISpace.SUBJECT);
				} catch (Exception err) {
				}
			}
			try {
				offset = Long.parseLong(r.getHeader(IUser.OFFSET));
			} catch (Exception err) {
			}
			String description = "";
			// Append mode comes from the WD header; only in append mode is a description read,
			// otherwise it stays empty.
			boolean appendMode = false;
			try {
				appendMode = Boolean.parseBoolean(r.getHeader(IUser.WD));
				if (appendMode) {
					if ((description = r.getHeader(ISpace.DESCRIPTION)) != null) {
						try {
							description = URLDecoder.decode(description, "UTF-8");
						} catch (Exception err) {
						}
					} else {
						description = "";
					}
				}
			} catch (Exception err) {
			}
			String remoteIP = r.getRemoteAddr();
			// An "SIP" header, when present, replaces the socket's remote address.
			if (r.getHeader("SIP") != null) {
				remoteIP = r.getHeader("SIP");
			}
			fromDeviceId = r.getHeader(IUser.DEVICEIDFROM);
			boolean encrypted = false;
			try {
				encrypted = Boolean.parseBoolean(r.getHeader(INetwork.ENCRYPTED));
			} catch (Exception err) {
			}
			int compression = 0;
			try {
				compression = Integer.parseInt(r.getHeader(INetwork.COMPRESSION));
			} catch (Exception err) {
			}
			// The request body stream is handed over unread; receiveFileDirect consumes it.
			this.coreService.getFileTransferService().receiveFileDirect(fromUserId, fromDeviceId, subject, description, parentConversationId,
					conversationId, fileId, fileName, size, offset, r.getInputStream(), appendMode, remoteIP, encrypted, compression);
		} catch (Exception err) {
			err.printStackTrace();
			logError("PF", err, r);
			ErrorDetector errorDetector = new ErrorDetector(err);
			// Mirrors get with the roles swapped: the uploader is reported as sender and this node
			// as receiver.
			this.coreService.getFilesService().handleError(conversationId, fileId, fromUserId, fromDeviceId, this.coreService.getUserService().getSelfID(),
					this.coreService.getNetworkService().getSelfDeviceID(), errorDetector.errorCode.name(), errorDetector.errorMessage);
			throw err;
		} finally {
			Thread.currentThread().setName("B.http.p.done:" + fromUserId);
		}
	}

	/**
	 * Built once, when each handler is created; getMessage encrypts it with the queue's key
	 * whenever it has nothing else to return.
	 */
	private String noMessageXml = MessageService.createMessage("Acme", "", "TO", "", IMessage.MSG_NOMESSAGE, "<empty/>");
}
