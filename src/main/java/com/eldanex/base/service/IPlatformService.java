/*
 * Declares the operations a host platform supplies: thumbnail bytes or thumbnails made from a
 * file, a file chooser, notifications, hooks around login and logout, and the system and data
 * directories. The owner, dest and fbError parameters are typed Object, so the interface names no
 * UI toolkit types.
 */
package com.eldanex.base.service;

import java.io.File;
import java.util.List;

public interface IPlatformService
{
	byte[]         getThumbnailBytes                           (File file, int width, int height)  throws Exception;
	void           createThumbnail                             (File file, Object dest, int width, int height);
	List<Object>   showFileChooser                             (Object owner);
	void           showNotification                            (String title, String message, boolean autodismiss, String type, Object fbError);
	void           postLogin                                   ();
	void           preLogout                                   ();
	void           postLogout                                  ();
	File           getSystemDir                                ();
	File           getDataDir                                  ();
}
