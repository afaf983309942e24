package com.eldanex.core.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.StringUtil;
import com.eldanex.core.service.IDownloadService;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Resolves where received files for a space are written locally.
 */
public final class DownloadServiceImpl implements IDownloadService {

	private IService	service;

	public DownloadServiceImpl(IService service) {
		this.service = service;
	}

	@Override
	public final String getDownloadSpaceFolderExample(boolean fromSelfUser, int fldStruct){
		// Uses fixed sample values to preview a folder layout. It still looks the sample space up
		// by id.
		return this.getDefaultDownloadFolder("sender@example.com", "Subject 1", "1234", fldStruct,fromSelfUser).getAbsolutePath();
	}

	/**
	 * Returns file object for download for user
	 * 
	 * @param uid
	 * @param subject
	 * @param relPath
	 * @param spaceId
	 * @return
	 */
	@Override
	public final File getDownloadFileForUser(String subject, String uid, String relPath, String spaceId) {

		String validPath = null;

		// Each path segment is stripped of characters not allowed in file names, then rejoined
		// with the platform separator. Example: "a:b/c?d" becomes "ab" + separator + "cd".
		if (relPath.contains("/")) {

			String[] parts = relPath.split("/");

			for (int p = 0; p < parts.length; p++) {
				try {
					parts[p] = parts[p].replaceAll("[\\\\/:*?\"<>|%]", "");
					if (parts[p].equals("..")) {
						parts[p] = "";
					}
				}

				catch (Exception ex) {
				}
			}

			StringBuilder builder = new StringBuilder();

			int len = parts.length;
			for (int b = 0; b < parts.length; b++) {

				builder.append(parts[b]);
				if (b < len - 1) {
					builder.append(File.separator);
				}
			}

			validPath = builder.toString();
		}
		
		else {
			// A path without "/" is treated as a single name. Backslashes are stripped too.
			validPath = relPath.replaceAll("[\\\\/:*?\"<>|%]", "");
			if (validPath.equals("..")) {
				validPath = "";
			}
		}

		File downloadFile = null;

		downloadFile = new File(this.getDownloadSpaceFolder(uid, subject, spaceId), validPath);
		
		//create parent folders
		try {
			downloadFile.getParentFile().mkdirs();
		} catch (Exception e) {
		}

		return downloadFile;
	}

	/**
	 * Returns a valid path to download a given <b>file</b> path. The
	 * returned path may vary for every <b>owner</b>, every <b>space</b> It
	 * exists and is a folder if based on setting created if not found
	 * 
	 * @param uid
	 *            - user id
	 * @param subject
	 *            - subject of the space
	 * @param spaceId
	 * @return
	 */
	@Override
	public final File getDownloadSpaceFolder(String uid, String subject, String spaceId) {
		// The preference picks the layout case in getDefaultDownloadFolder. A missing or bad value
		// falls back to 0.
		int fldStruct = 0;

		try {
			fldStruct = Integer.parseInt(this.service.getPreferencesService().getPref("DOWNLOAD_FOLDER_ALGO", Integer.toString(0)));
		} catch (Exception e) {	}

		try {

			boolean fromSelfUser = true;
			try {
				fromSelfUser = Boolean.parseBoolean(service.getPreferencesService().getPref("DOWNLOAD_FOLDER_INC_SELFID", Boolean.toString(true)));
			} catch (Exception e) {	}
			
			return this.getDefaultDownloadFolder(uid, subject, spaceId, fldStruct,fromSelfUser);
		}

		catch (Throwable t) {
			LogService.log(
					"EXPN. error determining download location. using default:" + DownloadService.getDataDir()
							+ ". err:" + t.getMessage(), Level.SEVERE);
			return DownloadService.getDataDir();
		}
	}

	/**
	 * Uniform way to generate a file location for a given set of file
	 * parameters. All components which desire to get the file location base
	 * it on this.
	 * 
	 * @param uid
	 * @param subject
	 * @param spaceId
	 * @param folderStructure
	 *            - folder structure
	 * @param fromSelfUser
	 *            - if it is from self user. false for friend user
	 * @return
	 */
	@Override
	public final File getDefaultDownloadFolder(String ownerUid, String subject, String spaceId, int folderStructure,
			boolean fromSelfUser) {
		if (spaceId == null) {
			throw new RuntimeException("No such spaceid.subject:" + subject + ", id:" + spaceId);
		}

		Map<String, String> spaceInfo = this.service.getSpaceService().getSpaceById(spaceId);
		Map<String, String> parentSpaceInfo = null;
		try {
			// Failures are ignored. A missing parent just means the space's own subject and type
			// are used.
			parentSpaceInfo = this.service.getSpaceService().getSpaceById(spaceInfo.get(ISpace.PARENTSPACEID));
		} catch (Exception e) {
		}

		String validSubject = null;
		String spaceType = null;

		if (parentSpaceInfo == null || parentSpaceInfo.isEmpty()) {
			
			if (spaceInfo != null && !spaceInfo.isEmpty()) {
				spaceType = spaceInfo.get(ISpace.TYPE);
			}
		} else {
			// A child space files under its parent's subject and type, replacing the passed
			// subject.
			subject = parentSpaceInfo.get(ISpace.SUBJECT);
			spaceType = parentSpaceInfo.get(ISpace.TYPE);
		}

		// check download folder if specified
		Map<String, String> options = this.service.getSpaceService().getSpaceOptions(spaceId);
		if (options == null) {
			options = new HashMap<String, String>();
		}
		
		boolean combineUploads = false;
		
		// An explicit destination folder takes precedence over everything else. It is created if
		// absent and returned as is, with no per-user sub-folder.
		if (options.containsKey(ISpace.SPACE_OPTION_DESTINATIONFOLDER)) {

			// download folder
			String downloadLocation = options.get(ISpace.SPACE_OPTION_DESTINATIONFOLDER);

			// An empty value is ignored and falls through to the generated path.
			if(downloadLocation != null && !downloadLocation.isEmpty()){
				File loc = new File(downloadLocation);
				loc.mkdirs();
				
				return loc;
			}
		}
		
		//if webdrop, or end user, then the folder to which it will be downloaded is specified by the user at the webdrop level
		else if (spaceType != null && spaceType.equalsIgnoreCase(Byte.toString(ISpace.SPACE_TYPE_FILEUPLOAD))) {
			
			Map<String,String> uploadOptions = null;
			try{
				uploadOptions = this.service.getSpaceService().getSpaceOptions(spaceInfo.get(ISpace.PARENTSPACEID));	
			} catch(Exception ex){}
			
			if(uploadOptions == null){
				uploadOptions = new HashMap<String,String>();
			}
			
			//check for client folder
			if (uploadOptions.containsKey(ISpace.SPACE_OPTION_WEBDROP_FOLDER)
					&& !uploadOptions.get(ISpace.SPACE_OPTION_WEBDROP_FOLDER).isEmpty()) {
				try {
					File loc = new File(uploadOptions.get(ISpace.SPACE_OPTION_WEBDROP_FOLDER));
					loc.mkdirs();
					return loc;						
				} catch(Exception e){
					e.printStackTrace();
				}
			}	
			else if (uploadOptions.containsKey(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS)
					&& uploadOptions.get(ISpace.SPACE_OPTION_WEBDROP_COMBINEUPLOADS).equalsIgnoreCase(IStrings.STR_TRUE)) {
				combineUploads = true;
			}
			//owner taken from the space options
			else if (options.containsKey(IUser.USERID)) {
				ownerUid = options.get(IUser.USERID);	
			}
		} 
		else{
			if(options.containsKey(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER)){
				
				String downloadLocation = options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER);
				
				if(downloadLocation != null && !downloadLocation.isEmpty()){
					File loc = new File(downloadLocation);
					loc.mkdirs();
					
					return loc;
				}
			}
		}
				
		
		ownerUid = StringUtil.removeInvalidChars(ownerUid);
		// This is the text after the last "-" in the id. If there is no "-", it is the whole id.
		String spaceParticle = spaceId.substring(spaceId.lastIndexOf("-") + 1, spaceId.length());

		validSubject = StringUtil.removeInvalidChars(subject);

		File resultFolder = null;
		File basePath = DownloadService.getDataDir();

		StringBuilder sb = new StringBuilder();

		try {
			validSubject = validSubject.replaceAll("[\\\\/:*?\"<>|%]", "");
		} catch (Exception ex) {
		}

		// The relative path is built under the data dir and is not created here.
		if (fromSelfUser) {
			sb.append(this.service.getUserService().getSelfID());
			sb.append(File.separator);
		}

		if (combineUploads) {
			sb.append(validSubject);
		} else {

			// 0: [self/][owner/]subject-particle. 1: [owner/]subject. 2: [owner]. 3:
			// subject-particle. 4: subject. Any other value adds nothing to the path.
			switch (folderStructure) {
			case 0:

				if (!ownerUid.equalsIgnoreCase(this.service.getUserService().getSelfID())) {
					sb.append(ownerUid);
					sb.append(File.separator);
				}

				sb.append(validSubject);
				sb.append("-").append(spaceParticle);
				break;

			case 1:
				if (!ownerUid.equalsIgnoreCase(this.service.getUserService().getSelfID())) {
					sb.append(ownerUid);
					sb.append(File.separator);
				}

				sb.append(validSubject);

				break;

			case 2:
				if (ownerUid != null && !ownerUid.equalsIgnoreCase(this.service.getUserService().getSelfID())) {
					sb.append(ownerUid);
				}

				break;

			case 3:
				sb.append(validSubject);

				if (spaceParticle != null) {
					sb.append("-").append(spaceParticle);
				}

				break;

			case 4:
				sb.append(validSubject);

				break;

			default:
				break;
			}

		}

		resultFolder = new File(basePath, sb.toString());

		return resultFolder;
	}

	@Override
	public final void setDownloadLocation(String path) throws Exception {

		File resultFolder = new File(path);
		// mkdirs failing is only detected by the exists check below.
		resultFolder.mkdirs();

		if (!resultFolder.exists()) {
			throw new Exception("Download location does not exist or could not be created");
		}
		else{
			
			//set this location as the place to be saved
			EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, path);
			EldanexProperties.save();
		}
	}
}
