/*
 * A minimal platform service that stores two directories and creates both when constructed. The
 * login and logout hooks are empty. The thumbnail, file chooser and notification calls all throw
 * UnsupportedOperationException, so callers can rely only on the directory getters.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IPlatformService;

import java.io.File;
import java.util.List;

public class GenericPlatformService implements IPlatformService {
	private File systemDir;
	private File dataDir;
	
	/**
	 * 
	 * @param systemDir
	 * @param dataDir
	 */
	public GenericPlatformService(File systemDir, File dataDir) {
		super();
		this.systemDir = systemDir;
		this.dataDir = dataDir;
		// mkdirs also creates missing parent directories. Its boolean result is ignored, so a
		// directory that already exists is accepted without error.
		this.systemDir.mkdirs();
		this.dataDir.mkdirs();
	}
	
	public void postLogin() {
	}

	public void preLogout() {
	}

	public void postLogout() {
	}

	public void createThumbnail(File input, Object output, int width, int height) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public byte[] getThumbnailBytes(
			File input,
			int width,
			int height) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * 
	 * @return
	 */
	public File getSystemDir() {
		return this.systemDir;
	}
	
	/**
	 * 
	 * @return
	 */
	public File getDataDir() {
		return this.dataDir;
	}

	@Override
	public List<Object> showFileChooser(Object desc) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	@Override
	public void showNotification(String title, String body, boolean autoHide, String notice, Object callback) {
		throw new UnsupportedOperationException("Not supported yet.");		
	}
}
