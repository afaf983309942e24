/*
 * Runs a small HTTP server on its own thread: it accepts TCP connections, wraps each socket's
 * streams in request and response objects, and answers by routing on substrings of the URI.
 * dispatch is static and takes the service as a parameter, so a shared listener can use it without
 * this socket server. While hosted, startServer only stores the service for getHostedService.
 * After dispatch the connection is closed, unless dispatch returns false because the streams were
 * given to FederatedTransfer as a relay. shutdown stops the handler pool, closes the relays and
 * closes the listening socket so that the accept loop ends.
 */
package com.eldanex.core.impl;

import com.eldanex.base.http.FederatedTransfer;
import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;
import com.eldanex.base.util.Xfer;
import com.eldanex.core.service.IService;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Minimal socket based HTTP server that dispatches "/b" requests to the services.
 */
public final class EldanexHttpServer extends Thread
{
	/**
	 * Closing this in shutdown makes the blocking accept in run throw, which ends the loop.
	 */
	private ServerSocket serverSocket;
	
	/**
	 * Cached pool, so each concurrent connection gets its own thread, and idle threads are reused.
	 */
	private ExecutorService executor;
	/**
	 * run checks this before each accept; shutdown or any accept failure sets it false.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);
	
	/**
	 * Kept so that startServer can shut down a previous server before binding a new one; shutdown
	 * clears it.
	 */
	private static EldanexHttpServer instance;
	private int port;
	
	IService service;
	
	// set while a shared listener (EldanexOnPremServer) serves the peer protocol; startServer then
	// hands the service to it instead of opening its own socket
	private static volatile boolean hosted = false;
	private static volatile IService hostedService;
	
	final class ConnectionHandler implements Runnable
	{
		private Socket socket;
		
		public ConnectionHandler(Socket s)
		{
			this.socket = s;
			try
			{
				// A read blocked on this socket fails after 65 seconds instead of holding a pool
				// thread indefinitely.
				this.socket.setSoTimeout(65000);
				this.socket.setTcpNoDelay(true);
				this.socket.setReuseAddress(true);
			}
			catch(Exception e)
			{}
		}

		@Override
		public final void run()
		{
			SocketResponse resp = null;
			SocketRequest req = null;
			// Defaults to true so a failure before or inside dispatch still closes the socket;
			// only dispatch returning false keeps it open.
			boolean close = true;
			try
			{
				req = new SocketRequest(socket);
				resp = new SocketResponse(socket);
				try
				{
					Thread.currentThread().setName("B.ws.start:" + req.getURI());
				}
				catch(Exception e)
				{}
								
				close = dispatch(service, req, resp);
			}
			catch(Throwable e)
			{
				LogService.log(">> Error processing request:" + (req != null ? (req.getURI() + ", IP:" + req.getRemoteAddr()) : "req is null") + ":" + e.getMessage() + ", remote:" + socket.getRemoteSocketAddress(), Level.SEVERE);
				try
				{
					// say to client request refused
					resp.setStatus("500");
					resp.writeHeaders();
					resp.flush();
				}
				catch(Exception e2)
				{}
			}
			finally
			{
				// When close is false, the streams and socket stay open for the relay that
				// dispatch registered with FederatedTransfer.
				if(close)
				{
					try
					{
						if(resp != null)
							resp.close();
					}
					catch(Exception e1)
					{}
	
					try
					{
						if(req != null)
							req.close();
					}
					catch(Exception e1)
					{}
					
					try
					{
						socket.close();
					}
					catch(Exception e1)
					{}
				}
				
				try
				{
					// Renaming the thread after the request means a thread dump shows the last URI
					// it served; any failure is ignored.
					Thread.currentThread().setName("B.ws.done:" + req.getURI());
				}
				catch(Exception e)
				{}
			}
		}
	}

	/**
	 * Routes one "/b" request of the peer protocol to the services; shared by the socket server and
	 * by a servlet that hosts the protocol on a shared listener. Returns false when the connection
	 * must stay open (rfx/sfx relay streams).
	 */
	public static boolean dispatch(IService service, HttpRequest req, HttpResponse resp) throws Exception
	{
		// The first branch whose substring matches wins, so a URI containing several keys takes
		// the earliest one. For example, "/bx/pm" reaches putMessage before the "rdx" or "/x/a"
		// checks are tried.
		boolean close = true;
		if(req.getURI().startsWith("/b"))
		{
			if(req.getURI().contains("x/pm"))
				service.getHttpService().putMessage(req, resp);
			else
			if(req.getURI().contains("x/gm"))
				service.getHttpService().getMessage(req, resp);
			else
			if(req.getURI().contains("sdx"))
			{
				// The sdx body is read without chunked decoding, and the reply is an empty 200
				// once post returns.
				req.setChunked(false);
				service.getHttpService().post(req, resp);
				resp.setStatus("200");
				resp.writeHeaders();
				resp.flush();
			}
			else
			if(req.getURI().contains("rdx"))
			{
				// ping answers with a plain-text line holding the current time and this device's
				// ID.
				if(req.getParameter("ping") != null)
				{
					resp.writeHeaders();
					resp.print("Eldanex is On");
					resp.print(". " + new Date());
					resp.print(". " + service.getNetworkService().getSelfDeviceID());
					resp.flush();
				}
				else
				if(req.getParameter("bwr") != null)
				{
					try
					{
						// stream a 1GB test transfer to the client
						XferClient xs = new XferClient();
						resp.writeHeaders();
						OutputStream os = resp.getOutputStream();
						
						// A synthetic transfer of 1024*1024*1024 = 1073741824 bytes with event
						// publishing off; its bytes come from RandomInputStream and are copied in
						// 10485760-byte (10 MiB) blocks. Any error, such as the client
						// disconnecting, is swallowed and ends the test.
						xs.xfer = new Xfer("A", "AD", "AA", "B", "BD", "BB", "BW", "10234", "12345", new File(""), 1024L*1024L*1024L, 0, IFile.FILE_STATUS_PENDING_SEND, true, 0);
						xs.xfer.publishEvents = false;
						xs.xfer.setXferStarted();
						RandomInputStream fis = new RandomInputStream();
						try (WritableByteChannel dest = Channels.newChannel(os); ReadableByteChannel src = Channels.newChannel(fis))
						{
							ByteBuffer buffer = ByteBuffer.allocate(10485760);
							com.eldanex.base.impl.StreamTransfer.copyChannel(xs.xfer, buffer, src, dest);
							os.flush();
						} 
					}
					catch(Exception e)
					{}
				}
				else
				{
					// Any other rdx request is answered by the HTTP service's get, with chunked
					// output switched off.
					resp.setChunked(false);
					service.getHttpService().get(req, resp);
				}
			}
			else
			// the transfer statistics answer only the access code that the settings give (STATSCODE)
			if(req.getURI().contains("stats") && (req.getParameter("c") != null && req.getParameter("c").equalsIgnoreCase(EldanexProperties.getProperty("STATSCODE"))))
			{
				// The report lists transfers in progress first, then the federated transfers.
				resp.writeHeaders();
				String s = service.getFileTransferService().printXfersInProgress();
				resp.print(s);
				resp.print(FederatedTransfer.getXfers());
				resp.flush();
			}
			else
			if(req.getURI().contains("/x/a"))
				service.getHttpService().action(req, resp);
			else
			if(req.getURI().contains("rfx"))
			{
				// don't close connection
				close = false;
				// Headers go out before the receiver is registered, so the relay writes only body
				// bytes on this connection.
				resp.writeHeaders();
				FederatedTransfer.addReceiver(req, resp);
			}
			else
			if(req.getURI().contains("sfx"))
			{
				// don't close connection
				close = false;
				req.setChunked(false);
				FederatedTransfer.addSender(req, resp);
			}
			else
			if(req.getURI().contains("/gf") && "PCFILE".equalsIgnoreCase(req.getParameter("fileType")))
			{
				// access (.pc) file download; the link comes from PrivateCloudImpl.createAccessURL
				Map<String, String> values = Collections.paramsToMap(EncryptionService.deCrypt(
						new Base64().decode(req.getParameter("file").toCharArray()), IEnc.SK2 + IEnc.SK4 + IEnc.SK3), ",", "=");
				// only for a device that is still a member of the account
				if(!service.getPrivateCloudService().isMember(values.get(IUser.ACCOUNTID), values.get(IUser.DEVICEID)))
					throw new Exception("no such member:" + values.get(IUser.DEVICEID));
				// The access file is built only after the membership check; its length becomes the
				// Content-Length and its name goes in the IFile.FILENAME header.
				File pc = service.getPrivateCloudService().createAccessFile(values.get(IUser.ACCOUNTID), values.get(IUser.DEVICEID));
				resp.addHeader(IFile.FILENAME, pc.getName());
				resp.setContentType("application/octet-stream");
				resp.setContentLength(pc.length());
				resp.writeHeaders();
				Files.copy(pc.toPath(), resp.getOutputStream());
				resp.flush();
			}
			else
			{
				// reply with error
				Thread.sleep(5000);
				// A /b URI that matches no key holds its pool thread for 5 seconds, then gets a
				// bare 500.
				resp.setStatus("500");
				resp.writeHeaders();
				resp.flush();
			}
		}
		else
		{
			// Non-/b URIs get the same 5-second wait and 500.
			Thread.sleep(5000);
			resp.setStatus("500");
			resp.writeHeaders();
			resp.flush();
		}
		// This is true in every branch except rfx and sfx. Exceptions propagate to the caller,
		// whose handler logs them and tries to send a 500.
		return close;
	}
	
	
	final class SocketRequest extends HttpRequest
	{
		public SocketRequest(Socket socket) throws Exception 
		{
			super(socket.getInputStream());
		}
	}
	
	final class SocketResponse extends HttpResponse
	{
		public SocketResponse(Socket socket) throws Exception 
		{
			super(socket.getOutputStream());
		}

		@Override
		public final void writeHeaders() throws Exception
		{
			// The status line uses 200 when no status was set.
			print("HTTP/1.1 " + (getStatus() == null ? "200" : getStatus()));
			print("\r\n");
			print("Server: Jetty(9.0.0)");
			print("\r\n");
			// write response headers
			Map<String, String> h = this.getHeaders();
			// Headers are written one "name:value" line each, and a header that fails to print is
			// skipped.
			for(String name : h.keySet())
			{
				try
				{
					print(name + ":" + h.get(name));
					print("\r\n");
				}
				catch(Exception e)
				{
					// chill, if cannot 
				}
			}
			
			print("\r\n"); // signal end of headers
			os.flush();
			// The map is cleared once the headers are sent, so a later call would write only
			// headers added after this one.
			h.clear();
		}

		@Override
		public final void print(String s) throws Exception
		{
			// String.getBytes() encodes with the platform default charset.
			write(s.getBytes());
		}

		@Override
		public final void write(byte[] b) throws Exception 
		{
			// Every write is flushed at once, so each print reaches the client immediately.
			os.write(b);
			flush();
		}
	}

	private EldanexHttpServer(IService service, int port) throws Exception
	{
		"\r\n".getBytes();
		this.port = port;
		this.service = service;
	}

	/**
	 * Synchronized with stopServer so a restart and a stop cannot interleave. While hosted, no
	 * socket is opened; otherwise any running instance is shut down before the new port is bound.
	 */
	public synchronized static void startServer(IService service, int port) throws Exception
	{
		if(hosted)
		{
			hostedService = service;
			return;
		}
		if(EldanexHttpServer.instance != null)
		{
			EldanexHttpServer.instance.shutdown();
			EldanexHttpServer.instance = null;
		}
		instance = new EldanexHttpServer(service, port);
		instance.serverSocket = new ServerSocket(instance.port);
		instance.serverSocket.setReuseAddress(true);
		instance.executor = Executors.newCachedThreadPool();
		instance.running.set(true);
		instance.start();
	}

	public synchronized static void stopServer()
	{
		// With no running instance, the call on null throws and is caught, so repeated calls have
		// no further effect.
		hostedService = null;
		try
		{
			instance.shutdown();
		}
		catch(Throwable t)
		{}
	}

	/** Marks the peer protocol as served by a shared listener (true) or by this socket server. */
	public static void setHosted(boolean isHosted)
	{
		hosted = isHosted;
	}
	
	/** The core service handed over by startServer while hosted; null before login and after logout. */
	public static IService getHostedService()
	{
		return hostedService;
	}
	
	/**
	 * Order matters here: handlers are interrupted, relays are closed, and the flag is cleared
	 * before the listening socket closes, so the accept that then fails does not restart the loop.
	 */
	private void shutdown()
	{
		try
		{
			this.executor.shutdownNow();
		}
		catch(Exception e2)
		{}
		
		FederatedTransfer.close();
		
		try
		{
			this.running.set(false);
			this.interrupt();
		}
		catch(Exception e)
		{}
		
		try
		{
			if(this.serverSocket != null)
				this.serverSocket.close();
		}
		catch(Exception e1)
		{}
		
		try
		{
			if(this.executor != null)
				this.executor.shutdownNow();
		}
		catch(Exception e)
		{}
		
		EldanexHttpServer.instance = null;
	}
	
	@Override
	public final void run()
	{
		// The loop ends on the first accept exception and never restarts, including after the
		// socket is closed by shutdown.
		while(this.running.get())
		{
			try
			{
				Socket socket = this.serverSocket.accept();
				// Creating the handler applies the socket options before the handler is queued on
				// the pool.
				executor.execute(new ConnectionHandler(socket));
			}
			catch(Exception e)
			{
				this.running.set(false);
				break;
			}
		}
	}
}
