package com.eldanex.cloud.sync;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A bucket of a cloud storage provider, holding objects by key.
 */
public interface IStore extends AutoCloseable {

    /** The providers a bucket can be at; all of them speak the S3 protocol. */
    enum PROTOCOL {
        S3
    }

    /** Keys under the prefix, each with its size and ETag. */
    Map<String, String[]> list(String prefix) throws IOException;

    void upload(String key, File file) throws IOException;

    void download(String key, File file) throws IOException;

    /**
     * Declared without a checked exception, so try-with-resources needs no catch for closing.
     */
    @Override
    void close();
}
