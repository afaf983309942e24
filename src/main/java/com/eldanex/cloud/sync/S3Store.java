/*
 * Wraps one S3Client bound to one bucket, turning the SDK's list, put and get calls into the
 * IStore operations and each SdkException into an IOException. The client is built in the
 * constructor and held until close(), so a store lasts one sync run, as the sync service's
 * try-with-resources opens and closes it.
 */
package com.eldanex.cloud.sync;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Object;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bucket reached through the S3 protocol. With an endpoint the bucket is addressed by path, as
 * S3-compatible providers expect.
 */
final class S3Store implements IStore {

    private final S3Client s3;
    private final String bucket;

    S3Store(String endpoint, String region, String key, String secret, String bucket) {
        this.bucket = bucket;
        // Checksums on requests and responses are computed or checked only when an operation
        // requires them.
        S3ClientBuilder builder = S3Client.builder()
                .region(Region.of(region))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(key, secret)))
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
        if (endpoint != null && !endpoint.isEmpty()) {
            builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
        }
        s3 = builder.build();
    }

    @Override
    public Map<String, String[]> list(String prefix) throws IOException {
        Map<String, String[]> ret = new LinkedHashMap<>();
        try {
            ListObjectsV2Request req = ListObjectsV2Request.builder().bucket(bucket).prefix(prefix).build();
            // The paginator fetches further pages as iteration proceeds, so every key under the
            // prefix is listed. Each value is {size, ETag} in the order isSame reads them.
            for (S3Object o : s3.listObjectsV2Paginator(req).contents()) {
                ret.put(o.key(), new String[]{Long.toString(o.size()), o.eTag()});
            }
        } catch (SdkException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
        return ret;
    }

    @Override
    public void upload(String key, File file) throws IOException {
        try {
            s3.putObject(b -> b.bucket(bucket).key(key), RequestBody.fromFile(file));
        } catch (SdkException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void download(String key, File file) throws IOException {
        // Writes to a sibling .part file and moves it over the target only once the object has
        // fully arrived, so the real name never holds a partial download.
        File tmp = new File(file.getParentFile(), file.getName() + ".part");
        try {
            s3.getObject(b -> b.bucket(bucket).key(key), ResponseTransformer.toFile(tmp.toPath()));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (SdkException ex) {
            Files.deleteIfExists(tmp.toPath());
            throw new IOException(ex.getMessage(), ex);
        }
    }

    @Override
    public void close() {
        // Releases the client's resources; the store is unusable afterwards.
        s3.close();
    }
}
