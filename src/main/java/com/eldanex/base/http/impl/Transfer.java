/*
 * Relays one file between two HTTP calls: a sender whose request body is the file and a receiver
 * whose response carries it. send and receive each run on their caller's thread, record their side
 * and meet through sendLock; whichever arrived first starts this thread once both are present. run
 * copies the sender's input to the receiver's output while updating an Xfer record, then frees the
 * transaction ids and sets done, waking both blocked callers.
 */
package com.eldanex.base.http.impl;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Xfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Each instance serves a single transfer, because Thread.start throws IllegalThreadStateException
 * if called a second time.
 */
final class Transfer extends Thread {

	/**
	 * Used as map keys through toString(), so PROPS.FILENAME looks up the key "FILENAME".
	 */
	public static enum PROPS {
		FROM,
		TO,
		SIZE,
		OFFSET,
		FILENAME,
		MIMETYPE,
		WD,
		WP
	}
	/**
	 * Shared by all instances and incremented in every run's finally block, whether the copy
	 * succeeded or failed.
	 */
	private static AtomicLong transferCounter = new AtomicLong(0);
	private HttpRequest senderRequest;
	private HttpRequest receiverRequest;
	private HttpResponse senderResponse;
	private HttpResponse receiverResponse;
	private Map<String, String> senderProps;
	private Map<String, String> receiverProps;
	/**
	 * Each side sets its own flag and reads the other's while holding sendLock, so only the first
	 * arrival sees the other absent and waits.
	 */
	private AtomicBoolean senderReady = new AtomicBoolean(false);
	private AtomicBoolean receiverReady = new AtomicBoolean(false);
	boolean running = false;
	private Xfer xfer;
	/**
	 * size stays -1 and offset 0 when the sender's SIZE or OFFSET is missing or not a number.
	 */
	private long size = -1, offset = 0;
	/**
	 * sendLock guards the rendezvous; doneLock guards done, which run sets once and both callers
	 * re-check in a loop.
	 */
	private Object sendLock = new Object();
	private Object doneLock = new Object();
	private boolean done = false;
	private InputStream input;
	private OutputStream output;

	/**
	 * Receive file from sender.
	 *
	 * @param receiverRequest  HttpRequest
	 * @param receiverResponse HttpResponse
	 * @param receiverProps    Properties
	 */
	public void receive(HttpRequest receiverRequest, HttpResponse receiverResponse, Map<String, String> receiverProps) {
		this.receiverRequest = receiverRequest;
		this.receiverResponse = receiverResponse;
		this.receiverProps = receiverProps;
		try {
			boolean first;
			// Waiting up to 60000 ms releases sendLock, so the sender can enter, see this side
			// ready and notify.
			synchronized (sendLock) {
				receiverReady.set(true);
				first = !senderReady.get();
				if (first)
					sendLock.wait(60000);
			}
			// After waking, the sender flag decides the outcome: still false means the wait timed
			// out and the call fails; true means this side starts the thread.
			if (first) {
				if (!senderReady.get()) {
					LogService.log("Failed to find receiver in alloted time. From:" + senderProps.get(IUser.FROM) +
							", to:" + senderProps.get(IUser.TO) + ", file:" + senderProps.get(PROPS.FILENAME.toString()), Level.WARNING);
					throw new RuntimeException("Failed to find sender in alloted time:60000");
				}
				start();
			} else
				synchronized (sendLock) {
					sendLock.notifyAll();
				}
			// Returns only after run's finally block sets done, whether the copy succeeded or
			// failed.
			synchronized (doneLock) {
				while (!done)
					doneLock.wait();
			}
		} catch (Throwable e) {
			LogService.log("Failed to recv via rly. From:" + senderProps.get(IUser.FROM) +
					", to:" + senderProps.get(IUser.TO) + ", file:" + senderProps.get(PROPS.FILENAME.toString())
					+ ", because:" + e.getMessage(), Level.SEVERE);
			throw new RuntimeException("T.addReceiver failed for:" + this.toString() + ", e:" + e.getMessage());
		}
	}

	/**
	 * Send file to receiver.
	 *
	 * @param senderRequest  HttpRequest
	 * @param senderResponse HttpResponse
	 * @param senderProps    Properties
	 */
	public void send(HttpRequest senderRequest, HttpResponse senderResponse, Map<String, String> senderProps) {
		this.senderRequest = senderRequest;
		this.senderResponse = senderResponse;
		this.senderProps = senderProps;
		try {
			try {
				size = Long.parseLong((senderProps.get(IFile.SIZE)));
			} catch (Exception e) {	/*ignore*/ }
			try {
				offset = Long.parseLong((senderProps.get(IUser.OFFSET)));
			} catch (Exception e) {	/*ignore*/ }
			boolean first;
			synchronized (sendLock) {
				senderReady.set(true);
				first = !receiverReady.get();
				if (first)
					sendLock.wait(60000);
			}
			if (first) {
				if (!receiverReady.get()) {
					LogService.log("Failed to find receiver in alloted time. From:" + senderProps.get(IUser.FROM) +
							", to:" + senderProps.get(IUser.TO) + ", file:" + senderProps.get(PROPS.FILENAME.toString()), Level.WARNING);
					throw new RuntimeException("Failed to find receiver in alloted time:60000");
				}
				start();
			} else
				synchronized (sendLock) {
					sendLock.notifyAll();
				}
			synchronized (doneLock) {
				while (!done)
					doneLock.wait();
			}
		} catch (Throwable e) {
			LogService.log("Failed to send via rly. From:" + senderProps.get(IUser.FROM) +
					", to:" + senderProps.get(IUser.TO) + ", file:" + senderProps.get(PROPS.FILENAME.toString())
					+ ", because:" + e.getMessage(), Level.SEVERE);
			throw new RuntimeException("T.addSender failed for:" + this.toString() + ", e:" + e.getMessage());
		}
	}

	@Override
	public void run() {
		running = true;
		System.currentTimeMillis();
		long cl = Long.MIN_VALUE;
		// Both responses start at 200; the catch block below changes them to 500 if the copy
		// fails.
		receiverResponse.setStatus(IHttpService.SC_OK);
		senderResponse.setStatus(IHttpService.SC_OK);
		try {
			// Built from the sender's properties plus the parsed size and offset; it counts bytes
			// as they pass.
			xfer = new Xfer(senderProps.get(IUser.FROM), senderProps.get(IUser.DEVICEIDFROM),
					senderProps.get(IUser.FROM), senderProps.get(IUser.TO), senderProps.get(IUser.DEVICEIDTO), senderProps.get(IUser.TO),
					senderProps.get(ISpace.SUBJECT), senderProps.get(ISpace.SPACEID), senderProps.get(IFile.FILEID),
					new File(senderProps.get(IFile.FILENAME)), size, offset, IFile.FILE_STATUS_SENDING, false, 0);
			xfer.publishEvents = false;
			xfer.setXferStarted();
			boolean store = false;
			try {
				// Content-Length comes from the sender's SIZE when the receiver sets WP or the
				// sender sets WD; parseBoolean returns false for null or any text other than
				// "true".
				try {
					store = Boolean.parseBoolean(receiverProps.get(IUser.WP));
				} catch (Exception e) {/*Ignore*/}
				if (store) {
					cl = Long.parseLong(senderProps.get(IFile.SIZE));
					receiverResponse.setContentLength(cl);
				}
				store = false;
				try {
					store = Boolean.parseBoolean(senderProps.get(IUser.WD));
				} catch (Exception e) { /*Ignore*/}
				if (store) {
					cl = Long.parseLong(senderProps.get(IFile.SIZE));
					receiverResponse.setContentLength(cl);
				}
				receiverResponse.addHeader("Connection", "close");
				receiverResponse.writeHeaders();
			} catch (Exception e) {/*Ignore*/}
			this.input = senderRequest.getInputStream();
			output = receiverResponse.getOutputStream();
			int bufSize = TransferManager.getBufferSize();
			int multiplier = TransferManager.getBufferMultiplier();
			// A negative multiplier leaves both streams unwrapped, and zero uses bufSize for
			// output but the default size for input. A positive value scales bufSize, so 8192 with
			// multiplier 4 gives 32768-byte buffers.
			if (!(output instanceof BufferedOutputStream) && multiplier >= 0) {
				if (multiplier == 0)
					output = new BufferedOutputStream(output, bufSize);
				else
					output = new BufferedOutputStream(output, bufSize * multiplier);
			}
			if (!(input instanceof BufferedInputStream) && multiplier >= 0) {
				if (multiplier == 0)
					input = new BufferedInputStream(input);
				else
					input = new BufferedInputStream(input, bufSize * multiplier);
			}

			int bytesRead;
			byte buf[] = new byte[bufSize];
			// Each chunk of up to bufSize bytes is flushed at once, so the receiver gets data as
			// the sender delivers it.
			while ((bytesRead = input.read(buf)) != -1) {
				output.write(buf, 0, bytesRead);
				output.flush();
				// A read that returns 0 ends the copy without counting any bytes.
				if (bytesRead == 0)
					break;
				xfer.addXfered(bytesRead);
				// An interrupt is checked after each chunk, so it stops the copy through the
				// failure path.
				if (Thread.currentThread().isInterrupted())
					throw new Exception("Thread is interrupted");
			}
			output.flush();
			xfer.status = IFile.FILE_STATUS_SENT;
		} catch (Exception e) {
			if (xfer != null) {
				xfer.status = IFile.FILE_STATUS_SEND_FAILED;
				xfer.addException(e);
			}
			try {
				receiverResponse.setStatus(IHttpService.SC_INTERNAL_SERVER_ERROR);
			} catch (Exception ex) {
				/*Ignore*/
			}
			try {
				senderResponse.setStatus(IHttpService.SC_INTERNAL_SERVER_ERROR);
			} catch (Exception ex) {
				/*Ignore*/
			}
			// Releases both sessions, sends the sender headers with Connection: close, and closes
			// both streams. Each step ignores its own errors so that the later steps still run.
			releaseSessions();
			try {
				input.close();
				senderResponse.addHeader("Connection", "close");
				senderResponse.writeHeaders();
				senderResponse.close();
			} catch (Exception ex) {
				/*Ignore*/
			}
			try {
				output.close();
			} catch (Exception ex) {
				/*Ignore*/
			}
		} finally {
			// Runs on success and failure: marks the Xfer done, frees both transaction ids, counts
			// the transfer and wakes send and receive.
			running = false;
			if (xfer != null)
				xfer.setDone();
			releaseTxn();
			transferCounter.incrementAndGet();
			synchronized (doneLock) {
				done = true;
				doneLock.notifyAll();
			}
		}
	}


	/**
	 * Release the transaction ids of both sides.
	 */
	private void releaseTxn() {
		// Each id is released in its own try, so a failure on the receiver's id does not skip the
		// sender's.
		try {
			TransferManager.releaseTxn(receiverProps.get(IUser.TXNID));
		} catch (Exception ex) {/*Ignore*/}
		try {
			TransferManager.releaseTxn(senderProps.get(IUser.TXNID));
		} catch (Exception ex) {/*Ignore*/}
	}

	/**
	 * Release the sessions of both sides.
	 */
	public void releaseSessions() {
		try {
			TransferManager.releaseSession(receiverRequest.getHeader(IUser.TO), receiverRequest.getHeader(IUser.DEVICEIDTO),
					receiverRequest.getHeader(IUser.TXNID));
		} catch (Exception ex) {/*Ignore*/}
		try {
			TransferManager.releaseSession(senderRequest.getHeader(IUser.FROM), senderRequest.getHeader(IUser.DEVICEIDFROM),
					senderRequest.getHeader(IUser.TXNID));
		} catch (Exception ex) {/*Ignore*/}
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		try {
			boolean wd = false, wp = false;
			if (senderProps.get(PROPS.WD.toString()) != null)
				wd = Boolean.valueOf(senderProps.get(PROPS.WD.toString()).toString());
			if (senderProps.get(PROPS.WP.toString()) != null)
				wp = Boolean.valueOf(senderProps.get(PROPS.WP.toString()).toString());
			s.append("FROM:");
			s.append(senderProps.get(PROPS.FROM.toString()));
			s.append("(").append(senderRequest.getRemoteAddr()).append(wd ? "/WD" : "");
			s.append("/").append(senderProps.get("SCLI")).append(")");
			s.append(", TO:");
			s.append(senderProps.get(PROPS.TO.toString()));
			s.append("(").append(receiverRequest.getRemoteAddr()).append(wp ? "/WP" : "");
			s.append("/").append(senderProps.get("RCLI")).append(")");
			s.append(", FILE:");
			s.append(senderProps.get(PROPS.FILENAME.toString()));
			s.append(", XFERED:");
			s.append(IOService.bytesToFriendlyString(xfer.getXfered(), 2));
			s.append(" of ");
			s.append(IOService.bytesToFriendlyString(xfer.size, 2));
			s.append(", @:");
			s.append(xfer == null ? "?" : xfer.getKbPerSecondNet() + "/" + xfer.getKbPerSecondNet());
			s.append(", ETA:").append(xfer.getETA());
			s.append(", xferid:").append(senderProps.get(IUser.TXNID));
		} catch (Throwable e) {
			s.append(xfer == null ? "Xfer object is null" : xfer.toString());
		}
		return s.toString();

	}
}
