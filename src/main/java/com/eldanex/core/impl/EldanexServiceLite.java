/*
 * Builds and holds one instance of each sub-service behind the IService interface, wiring each of
 * them to this object so that they can reach one another through its getters. The constructor
 * initialises persistence with the access URL and password, creates the sub-services in a fixed
 * order, and then starts the event service and the file service. The getters return the stored
 * instances, while several interface methods throw UnsupportedOperationException instead. logout
 * tears the services down in a fixed order, and each step is isolated so that one failure does not
 * stop the rest.
 */
package com.eldanex.core.impl;

import com.eldanex.base.http.IHttpService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.ICallback;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.IChatService;
import com.eldanex.core.service.ICommentsService;
import com.eldanex.core.service.ICompressionSavingsService;
import com.eldanex.core.service.IContactsService;
import com.eldanex.core.service.IConversationService;
import com.eldanex.core.service.IDownloadService;
import com.eldanex.core.service.IErrorsService;
import com.eldanex.core.service.IFileService;
import com.eldanex.core.service.IFileTransferService;
import com.eldanex.core.service.ILicenseService;
import com.eldanex.core.service.IMessageService;
import com.eldanex.core.service.INetworkService;
import com.eldanex.core.service.IPreferencesService;
import com.eldanex.core.service.IPrivateCloudService;
import com.eldanex.core.service.IReportService;
import com.eldanex.core.service.IService;
import com.eldanex.core.service.ISpaceService;
import com.eldanex.core.service.ISyncService;
import com.eldanex.core.service.IUsageService;
import com.eldanex.core.service.IUserService;

import java.io.File;

@Deprecated
public class EldanexServiceLite implements IService {

    /**
     * Each field is assigned once in the constructor and read back unchanged by its getter; there
     * are no setters, so these references stay fixed for the object's lifetime.
     */
    private IPersistenceService persistenceService;
    private IPlatformService platformService;
    private ISpaceService spaceService;
    private IUserService userService;
    private IMessageService messageService;
    private IFileService filesService;
    private IPreferencesService preferencesService;
    private IPrivateCloudService privateCloudService;
    private IContactsService contactsService;
    private ISyncService syncService;
    private ILicenseService licenseService;
    private IDownloadService downloadService;
    private IFileTransferService fileTransferService;
    private INetworkService networkService;
    private IUsageService usageService;
    private IChatService chatService;
    private IHttpService httpService;

    /**
     * Any exception from persistence initialisation or from a sub-service constructor propagates
     * to the caller, so no partially built instance is ever returned.
     */
    public EldanexServiceLite(final String accessUrl,
            final String aPassword,
            final IPersistenceService aPersistenceService,
            final IPlatformService aPlatformService) throws Exception {

        ICallback eldanexCallback = new ICallback() {

            @Override
            public void handleEvent(Object oSource, Object oEvent) {

            }
        };

        platformService = aPlatformService;

        // Persistence is initialised before any sub-service is created, using the same URL and
        // password that are passed on to UserSessionImpl further down.
        persistenceService = aPersistenceService;
        aPersistenceService.init(accessUrl, aPassword);

        // Each implementation receives this facade; because fields are assigned one by one, a
        // sub-service constructor that calls a getter for a service built later in this list sees
        // null (for example, NetworkServiceImpl calling getFilesService here).
        networkService = new NetworkServiceImpl(this);
        messageService = new MessageServiceImpl(this);
        contactsService = new ContactsServiceImpl(this);
        privateCloudService = new PrivateCloudImpl(this);
        usageService = new UsageTracker(this);
        downloadService = new DownloadServiceImpl(this);

        preferencesService = new PreferencesServiceImpl(this);
        userService = new UserSessionImpl(this, accessUrl, aPassword);
        spaceService = new SpaceServiceImpl(this);
        syncService = new RuleSyncService(this);
        licenseService = new LicenseHandler(this);
        filesService = new FileServiceImpl(this);
        fileTransferService = new FileTransferServiceImpl(this);
        chatService = new ChatServiceImpl(this);
        httpService = new HttpMessageHandler(this);
        // Event and file service startup happens only after every sub-service field is set, so
        // anything they trigger can reach all the other services through this object.
        EventService.init();
        filesService.init();
    }

    @Override
    public IPreferencesService getPreferencesService() {
        return preferencesService;
    }

    @Override
    public ISpaceService getSpaceService() {
        return spaceService;
    }

    @Override
    public IUserService getUserService() {
        return userService;
    }

    @Override
    public IMessageService getMessageService() {
        return messageService;
    }

    @Override
    public IFileService getFilesService() {
        return filesService;
    }

    @Override
    public IPrivateCloudService getPrivateCloudService() {
        return privateCloudService;
    }

    @Override
    public IContactsService getContactsService() {
        return contactsService;
    }

    @Override
    public IDownloadService getDownloadService() {
        return downloadService;
    }

    @Override
    public INetworkService getNetworkService() {
        return networkService;
    }

    @Override
    public IUsageService getUsageService() {
        return usageService;
    }

    @Override
    public ISyncService getSyncService() {
        return syncService;
    }

    @Override
    public ILicenseService getLicenseService() {
        return licenseService;
    }

    @Override
    public IFileTransferService getFileTransferService() {
        return fileTransferService;
    }

    /**
     * Report, comments, conversation and errors services, like the log file, compression savings,
     * transfer flags and initServices below, are not backed by this class; each throws
     * UnsupportedOperationException.
     */
    @Override
    public IReportService getReportService() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IPlatformService getPlatformService() {
        return platformService;
    }

    @Override
    public IPersistenceService getPersistenceService() {
        return persistenceService;
    }

    @Override
    public IChatService getChatService() {
        return chatService;
    }

    @Override
    public IHttpService getHttpService() {
        return httpService;
    }

    @Override
    public ICommentsService getCommentsService() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IConversationService getConversationService() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IErrorsService getErrorsService() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The services are created and started by the constructor, so there is no separate
     * initialisation step here.
     */
    @Override
    public void initServices() throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Shutdown order is files, scheduler, platform pre-logout, network layer, local HTTP, user
     * session, events, persistence, then platform post-logout; each call sits in its own try block
     * so that a throwing service still lets every later step run, and persistence closes only
     * after the services above it.
     */
    @Override
    public void logout() {
        try {
            filesService.close();
        } catch (Exception ex) {
        }

        try {
            SchedulerService.getInstance().close();
        } catch (Exception ex) {
        }

        try {
            platformService.preLogout();
        } catch (Exception ex) {
        }

        try {
            NetworkService.close();
        } catch (Exception ex) {
        }

        try {
            networkService.stopHTTP();
        } catch (Exception ex) {
        }

        try {
            userService.close();
        } catch (Exception ex) {
        }

        try {
            EventService.close();
        } catch (Exception ex) {
        }

        try {
            persistenceService.close();
        } catch (Exception ex) {
        }

        try {
            platformService.postLogout();
        } catch (Exception ex) {
        }
    }

    @Override
    public File getLogFile() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ICompressionSavingsService getCompressionSavingsService() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setAllowTransfers(boolean allowTransfers) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean allowTransfers() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
