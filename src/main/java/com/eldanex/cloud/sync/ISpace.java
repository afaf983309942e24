package com.eldanex.cloud.sync;

/**
 * Space fields and types as the cloud views use them; the bucket and cloud sync types
 * (SPACE_TYPE_BASE_BUCKET, SPACE_TYPE_CLOUD_FS, SPACE_TYPE_FS_CLOUD) come with the base names.
 */
public interface ISpace extends com.eldanex.base.service.ISpace {
}
