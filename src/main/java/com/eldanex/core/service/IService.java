/*
 * Gathers the application's services behind one getter each, so a component holding an IService
 * reaches any other service through it, as WebAppsService does with the user and network services.
 * Besides the getters it declares setup, logout, log-file and persistence access, and a transfer
 * permission flag.
 */
package com.eldanex.core.service;

import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.core.persistence.IPersistenceService;

import java.io.File;

public interface IService {
    IPreferencesService getPreferencesService();
    ISpaceService getSpaceService();
    IUserService getUserService();
    IMessageService getMessageService();
    IFileService getFilesService();
    IPrivateCloudService getPrivateCloudService();
    ICommentsService getCommentsService();
    IContactsService getContactsService();
    IConversationService getConversationService();
    ISyncService getSyncService();
    ILicenseService getLicenseService();
    IDownloadService getDownloadService();
    IFileTransferService getFileTransferService();
    INetworkService getNetworkService();
    IUsageService getUsageService();
    IReportService getReportService();
    IPlatformService getPlatformService();
    IChatService getChatService();
    IHttpService getHttpService();
    IErrorsService getErrorsService();
    ICompressionSavingsService getCompressionSavingsService();
    
    /**
     * Declared to throw, so callers must handle a failure while the services are being set up.
     */
    void initServices() throws Exception;
    void logout();
    File getLogFile();
    
    IPersistenceService getPersistenceService();    
    void setAllowTransfers(boolean allow);    
    boolean allowTransfers();    
}
