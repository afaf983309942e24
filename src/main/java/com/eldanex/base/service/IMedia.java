/*
 * Defines the option key OPT_MEDIATYPE and three values for it: VIDEO, MUSIC and PHOTOS.
 */
package com.eldanex.base.service;

public interface IMedia {
		public final static String MEDIATYPE = "OPT_MEDIATYPE";
		public final static String MEDIATYPE_VIDEO = "VIDEO";
		public final static String MEDIATYPE_MUSIC = "MUSIC";
		public final static String MEDIATYPE_PHOTOS = "PHOTOS";
}
