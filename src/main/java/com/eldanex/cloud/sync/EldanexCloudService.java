/*
 * Holds one shared CloudSyncService for the core last passed to getInstance. The first call, or a
 * call with a different core, replaces the instance.
 */
package com.eldanex.cloud.sync;

import com.eldanex.core.service.IService;

/**
 * Entry to the cloud services of one core.
 */
public final class EldanexCloudService {

    private static EldanexCloudService instance;

    private final CloudSyncService cloudSyncService;

    private EldanexCloudService(IService core) {
        cloudSyncService = new CloudSyncService(core);
    }

    public static synchronized EldanexCloudService getInstance(IService core) {
        // Cores are compared by identity, so a distinct core object always rebuilds.
        if (instance == null || instance.cloudSyncService.core != core) {
            instance = new EldanexCloudService(core);
        }
        return instance;
    }

    public CloudSyncService getCloudSyncService() {
        return cloudSyncService;
    }
}
