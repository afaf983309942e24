/*
 * Static front that passes every call unchanged to TransferManager, which pairs senders with
 * receivers, lists and counts transfers, and closes.
 */
package com.eldanex.base.http;

import com.eldanex.base.http.impl.TransferManager;

public class FederatedTransfer {
	
	/**
	 * Synchronized on this class, so concurrent close calls run one at a time.
	 */
	public synchronized static void close(){
		TransferManager.close();
	}
	
	public static String getXfers() {
		return TransferManager.getXfers();
	}
	
	public static void addSender(HttpRequest request, HttpResponse response) {
		TransferManager.addSender(request,response);		
	}

	public static void addReceiver(HttpRequest request, HttpResponse response) {
		TransferManager.addReceiver(request,response);
	}

	public static int getInProgressTransferCount() {
		return TransferManager.getInProgressTransferCount();
	}
}
