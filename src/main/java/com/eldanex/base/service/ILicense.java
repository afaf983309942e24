/*
 * Names license types, license categories and property keys. It also lists enums of application
 * and feature names, the default package names and the trial length in days.
 */
package com.eldanex.base.service;

public interface ILicense {
	/**
	 * Upper-case codes sit alongside mixed-case names such as Flexi and Monthly. valueOf is
	 * case-sensitive, so "Monthly" and "MONTHLY" do not both resolve.
	 */
	public enum LICENSETYPE{
		PAIDFLEXI,
		PAIDMONTHLY,
		FREEPROMO,
		FREEREFERRAL,
		FREEMONTHLY,
		LANMONTHLY,
		FEATURES,
		DATA,
		Flexi,
		Referral,
		Monthly,
		Unlimited
	}
	
	public enum CATEGORY
	{
		PKG,
		APPS,
		FILEUPLOAD,
		SYNC,
		FILESHARING,
		PC,
		/**
		 * Has the same name as LICENSETYPE.DATA, but it belongs to a separate enum, so the two are
		 * never equal.
		 */
		DATA,
		FSSC,
		STREAMING,
		SHARE,
		USERS
	}
	
	public enum PROPS
	{
		NAME,
		DESCRIPTION,
		ISPAID,
		EXPIRESON,
		EXPIRESIN,
		BANDWIDTHRESETDATE,
		ALLOWEDBANDWIDTH,
		CONSUMEDBANDWIDTH,
		LICTYPE,
		AMOUNT,
		REFERRALFREEMB,
		REFERER,
		MB,
		REFERRALCOMMISION,
		COMMISSION,
		MAXUNITS,
		USEDUNITS,
		PROMOCODE, //license key here
		LICENSE_NAME,
		STORE,
		CATEGORY,
		APPLICATION
	}
	
	public enum APPS_LICENSE
	{
		/**
		 * The source indentation suggests nesting under Applications and Application, but the enum
		 * itself is flat. Only declaration order and ordinal() record position.
		 */
		Applications,//Top node
			Application,//Server or Client
				Features_Unlimited,
					Data_Unlimited,
					PrivateCloud,
					Sync,
					Transfers,
					Devices,
					FileSharing,
					FileUpload,
					Contacts,
					Webdav,
					Drive,
					Chat,
					Streaming,
					Reports,
					
					LANEndPoint,
				Cloud,
				Inbox,
				Settings,
				Users,
		Applications_Server,
		/**
		 * The trailing comma after the last constant is legal Java and adds no constant.
		 */
		Applications_Managed,
	}
	
	public enum FEATURES_LICENSE_PRIVATECLOUD
	{
		/**
		 * The Server and Managed constants sit beside the count entries PrivateCloud_Clients and
		 * PrivateCloud_Clients_Used.
		 */
		Features_PrivateCloud_Server,
		Features_PrivateCloud_Managed,
		PrivateCloud_Clients,//Count
		PrivateCloud_Clients_Used,
	}
	
	public enum FEATURES_LICENSE_SYNC
	{
		Features_Sync_Unlimited,
		Sync_Pattern,
		Sync_RuleCount,//Count
		Sync_RecipientCount,
		Sync_Destination,
		Sync_Age,
		Sync_XMLReport,
		Sync_TwoWay,
		Sync_RemoveDeletedFiles,
		Sync_ScriptJob,
		Sync_Schedule
	}
	
	public enum FEATURES_LICENSE_TRANSFER
	{
		Features_Transfer_Unlimited,
		Transfer_Destination,
		Transfers_Count
	}
	
	public enum FEATURES_LICENSE_FILESHARING
	{
		Features_FileSharing_Unlimited,
		FileSharing_WebPickup_Password,
		FileSharing_WebPickup_Integration,
		FileSharing_Email_Notfn,
		FileSharing_Groups_Count,
		FileSharing_Download_Structure,
		FileSharing_Download_Version,
		Sends_Count
	}
	
	public enum FEATURES_LICENSE_FILEUPLOAD
	{
		Features_FileUpload_Unlimited,
		FileUpload_Password,
		FileUpload_WidgetCount,
		FileUpload_SetOver2GBLimit,
		FileUpload_ShowEmail,
		FileUpload_ShowComment,
		FileUpload_CombineUploads,
		FileUpload_EmbedCode,
		Receives_Count
	}
	
	public enum FEATURES_LICENSE_CONTACTS
	{
		Contacts_Count
	}
	
	public enum FEATURES_LICENSE_USERS
	{
		Features_Users,
		Users_Count,
		Users_Count_Used//Used Users Count
	}
	
	public enum FEATURES_LICENSE_WEBDAV
	{
		Features_WebDAV_Unlimited,
		WebDAV_Count
	}
	
	public enum FEATURES_LICENSE_DRIVE
	{
		Features_Drive_Unlimited,
		Drive_Options,
		Drive_Count,
		Drive_Members_Count,
		Drive_Files_Count,
		Drive_SetDownloadLocation,
		Drive_Password,
		Drive_SetFileSizeLimit,
		Drive_AddFolder,
		Drive_DeleteFolder,
		Drive_AddFile,
		Drive_DeleteFile
	}
	
	public enum FEATURES_LICENSE_CHAT
	{
		Chat_Count
	}
	
	public enum FEATURES_LICENSE_CLOUD
	{
		Features_Cloud_Unlimited,
		Cloud_Azure,
		Cloud_AWS,
		Cloud_Google
	}
	
	public enum FEATURES_LICENSE_COMMON
	{
		Preserve_Timestamp,//Timestamps on files
	}
	
	public enum FEATURES_LICENSE_STREAMING
	{
			Streaming_Comments,
			Streaming_Password,
			Streaming_IPAddress,
			Streaming_Expiration,
			Streaming_PlayListCount
	}
	
	/**
	 * The default package names for the server, managed and personal sync cases. They are used as
	 * plain strings, not as enum constants.
	 */
	public static final String LICENSE_DEFAULT_SERVER = "Package_Server";
	public static final String LICENSE_DEFAULT_MANAGED  = "Package_Managed";
	public static final String LICENSE_DEFAULT_SYNC_PERSONAL  = "Package_Sync_Personal";
	public static final int LICENSE_DEFAULT_TRIAL_DAYS = 15;
}
