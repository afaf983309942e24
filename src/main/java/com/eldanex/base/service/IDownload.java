/*
 * Holds the settings keys and the allowed values that control how download save folders are laid
 * out.
 */
package com.eldanex.base.service;

public interface IDownload
{
	//Default value for DOWNLOAD_FOLDER_INC_SELFID
	public static final boolean DOWNLOAD_FOLDER_INC_SELFID_DEFAULT = true;
	
	//Download save path folder creation options.
	public final static String[] folderAlgorithmStrings=new String[]{"Sender Id/Subject - Id","Sender Id/Subject","Sender Id","Subject - Id","Subject","None"};
	/**
	 * Codes 0 to 5 index folderAlgorithmStrings in the same order, so code 2 gives the label
	 * "Sender Id". Any new code needs a label at the same position.
	 */
	public static final int DOWNLOAD_FOLDER_ALGO_SENDERID_SUBJECT_ID = 0;	
	public static final int DOWNLOAD_FOLDER_ALGO_SENDERID_SUBJECT = 1;
	public static final int DOWNLOAD_FOLDER_ALGO_SENDERID = 2;
	public static final int DOWNLOAD_FOLDER_ALGO_SUBJECTID = 3;	
	public static final int DOWNLOAD_FOLDER_ALGO_SUBJECT = 4;
	public static final int DOWNLOAD_FOLDER_ALGO_NONE = 5;
	/**
	 * The default layout is code 0, which uses the sender id and then the subject with its id.
	 */
	public static final int DOWNLOAD_FOLDER_ALGO_DEFAULT = DOWNLOAD_FOLDER_ALGO_SENDERID_SUBJECT_ID;
	
	public final static String DOWNLOAD_FOLDER_INC_SELFID = "DOWNLOAD_FOLDER_INC_SELFID";
	/**
	 * The value stored under this key is one of the DOWNLOAD_FOLDER_ALGO codes above.
	 */
	public final static String DOWNLOAD_FOLDER_ALGO = "DOWNLOAD_FOLDER_ALGO";//Check IDownload for values
	
}
