package com.eldanex.core.impl;

import com.eldanex.base.service.ICallback;

/**
 * ICallback whose handleEvent ignores every event, its source and data.
 */
final class NoOpCallback implements ICallback {
	
	NoOpCallback(){
		
	}
	
	@Override
	public void handleEvent(Object source, Object data) {
	
	}

}
