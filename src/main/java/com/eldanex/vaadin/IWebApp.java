package com.eldanex.vaadin;

import com.vaadin.ui.UI;

import java.io.File;

/**
 * What a web application offers the views it hosts: its Vaadin UI, the request it was opened with, the visitor,
 * and page-level actions (open a page or file, cookies, spinner, logout).
 */
public interface IWebApp {

	/** The signed-in user of the session. */
	interface ICurrentUser {
		/**
		 * The user's email address.
		 */
		String getEmail();
	}

	/**
	 * The Vaadin UI the application runs in.
	 */
	UI getApplication();

	/** The first value of a parameter of the request the application was opened with, or null. */
	String getParamFirstValue(String name);

	/**
	 * The address of the visitor's client.
	 */
	String getUserIPAddress();

	/** An id kept in a cookie that identifies the browser across visits. */
	String getVisitorID();

	/** Whether the browser can drop files from the desktop (HTML5 drag and drop). */
	boolean hasHTML5DnD();

	void openPage(String url, String target);

	void openFile(File file);

	void setCookie(String name, String value);

	/** Ends the session and sends the browser to redirectPath. */
	void logout(String redirectPath);

	/**
	 * Spinner calls come in pairs: each hideSpinner ends one showSpinner.
	 */
	void showSpinner();

	void hideSpinner();

	/** The signed-in user, or null when nobody signed in. */
	ICurrentUser getCurrentUser();
}
