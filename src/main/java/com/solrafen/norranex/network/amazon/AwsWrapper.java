/*
 * Gives the app one shared gateway to S3 uploads and to DynamoDB reads and writes. Both clients
 * sign their calls with Cognito credentials obtained through STS. A configuration provider must be
 * set through init or loadCachingConfiguration before get is first called; get then builds the
 * single instance lazily, while init builds it at once and replaces any existing one. Callers
 * build an object key with getResourceUrl and pass it to uploadFile, which stores the file with
 * public-read access and returns its URL. queryDynamo reads every page of a key-equality query,
 * and batchWriteToDynamoTable sends writes in chunks of 25 through doBatchWriteItemWithRetry,
 * reporting the first failure as a FailedBatch.
 */
package com.solrafen.norranex.network.amazon;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ContentType;
import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.network.NewNorranexRequestor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AwsWrapper {

    private static final String TAG = AwsWrapper.class.getSimpleName();

    /**
     * Read once from the provider at construction; it supplies the bucket name, the bucket label
     * and the authenticated role ARN.
     */
    private final AmazonConfiguration configuration;

    private AmazonS3Client s3Client = null;
    private AmazonDynamoDBClient dynamoClient = null;

    /**
     * Shared by init, loadCachingConfiguration and get; get needs it to be non-null whenever no
     * instance exists yet.
     */
    private static AmazonConfigurationProvider configurationProvider;
    private static AwsWrapper AWS_WRAPPER;

    /**
     * Stores the provider and builds the instance immediately, so a later call replaces the
     * instance that get returns.
     */
    public static synchronized void init(AmazonConfigurationProvider configurationProvider) {
        AwsWrapper.configurationProvider = configurationProvider;
        AwsWrapper.AWS_WRAPPER = new AwsWrapper(configurationProvider);
    }

    /**
     * Only sets the provider, built from the context and the shared requestor. The instance itself
     * is created by the next get call that finds none, and an instance already built is left in
     * place.
     */
    public synchronized static void loadCachingConfiguration(Context context) {
        NewNorranexRequestor requestor = NewNorranexRequestor.getSharedInstance();
        configurationProvider = new AmazonConfigurationProvider(context, requestor);
    }
    
    /**
     * Checks the instance, then checks again under the class lock so that concurrent first callers
     * create only one. Throws IllegalStateException when no provider has been set.
     */
    public static AwsWrapper get() {
        if (AWS_WRAPPER == null) {
            synchronized (AwsWrapper.class) {
                if (AWS_WRAPPER == null) {
                    if (configurationProvider == null) {
                        throw new IllegalStateException("Call init first");
                    }
                    AWS_WRAPPER = new AwsWrapper(configurationProvider);
                }
            }
        }

        return AWS_WRAPPER;
    }

    /**
     * Throws IllegalArgumentException when the provider yields no configuration, before any client
     * is created.
     */
    AwsWrapper(AmazonConfigurationProvider configurationProvider) {
        configuration = configurationProvider.getConfiguration();
        if (configuration == null) {
            throw new IllegalArgumentException("AmazonConfigurationProvider is null");
        }

        NorranexCognitoIdentityProvider identityProvider = new NorranexCognitoIdentityProvider(configurationProvider);

        // the AWS endpoint setting (empty: Amazon's own): STS, for the credentials, DynamoDB and S3 go there
        String endpoint = NorranexApplication.getContext().getString(R.string.awsEndpoint);
        // STS is called with anonymous credentials, because it is the step that exchanges the
        // Cognito identity for role credentials.
        AWSSecurityTokenServiceClient securityTokenService = new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        if (!endpoint.isEmpty()) {
            securityTokenService.setEndpoint(endpoint);
        }
        // The null argument leaves no unauthenticated role, so credentials come only from the
        // authenticated role ARN; both clients below share this provider.
        CognitoCredentialsProvider credentialsProvider =
                new CognitoCredentialsProvider(identityProvider,
                        null,
                        configuration.getAuthenticatedRoleARN(), securityTokenService);

        // S3 gets its own client settings: up to 5 pooled connections, 6 retries on error, a 30
        // 000 ms socket timeout and HTTPS. DynamoDB uses the default settings.
        ClientConfiguration s3Config = new ClientConfiguration();
        s3Config.setMaxConnections(5);
        s3Config.setMaxErrorRetry(6);
        s3Config.setSocketTimeout(30 * 1000);
        s3Config.setProtocol(Protocol.HTTPS);

        ApacheHttpClient apacheHttpClient = new ApacheHttpClient(s3Config);

        s3Client = new AmazonS3Client(credentialsProvider, s3Config, apacheHttpClient);
        dynamoClient = new AmazonDynamoDBClient(credentialsProvider);
        if (!endpoint.isEmpty()) {
            dynamoClient.setEndpoint(endpoint);
            s3Client.setEndpoint(endpoint);
            // Path-style access puts the bucket name in the URL path instead of the host name, and
            // is set only when a custom endpoint is used.
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
    }

    /**
     * Builds the object key, not a full URL. For example, label "b", user 7, app "a1", IMAGE,
     * control "c" and file "x.jpg" give "b/7/a1/UserImages/c/x.jpg". Unsupported content types
     * throw IllegalArgumentException from getSubfolderToType.
     */
    public String getResourceUrl(int userId, String appDbId, ContentType uploadContentType, String controlId, String fileName) {
        String bucketLabel = configuration.getBucketLabel();
        String subfolderToType = getSubfolderToType(uploadContentType);
        return bucketLabel + "/" + userId + "/" + appDbId + "/" + subfolderToType + "/" + controlId + "/" + fileName;
    }

    private String getSubfolderToType(ContentType uploadContentType) {
        String folderName;
        switch (uploadContentType) {
            case IMAGE:
                folderName = "UserImages";
                break;
            case PDF_REPORT:
                folderName = "PdfReports";
                break;
            case AUDIO:
                folderName = "Audio";
                break;
            case VIDEO:
                folderName = "Video";
                break;
            default:
                throw new IllegalArgumentException("cannot upload content with type " + uploadContentType);
        }
        return folderName;
    }

    /**
     * Uploads into the configured bucket; resourceUrl is the key built by getResourceUrl.
     */
    public URL uploadFile(String resourceUrl, File file, final UploadProgressListener progressListener) throws IOException {
        String bucketName = configuration.getBucketName();
        return uploadFile(bucketName, resourceUrl, file, progressListener);
    }

    public URL uploadFile(String bucketName, String resourceUrl, File file, final UploadProgressListener progressListener) throws IOException {
        final long dataSize = file.length();

        // The object is stored readable by anyone, so the URL returned below can be fetched
        // without credentials.
        PutObjectRequest putRequest = new PutObjectRequest(bucketName, resourceUrl, file).withCannedAcl(CannedAccessControlList.PublicRead);
        if (progressListener != null) {
            putRequest.setGeneralProgressListener(new ProgressListener () {

                // Running byte total for this one upload; each listener instance belongs to a
                // single request.
                private long allTransferedBytes = 0;

                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    switch (progressEvent.getEventCode()) {
                        case ProgressEvent.STARTED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.STARTED);
                            break;
                        case ProgressEvent.COMPLETED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED);
                            break;
                        case ProgressEvent.CANCELED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.CANCELED);
                            break;
                        // Every other event code adds its byte count to the total and reports it
                        // against the file length that was read before the upload started.
                        default:
                            allTransferedBytes += progressEvent.getBytesTransferred();
                            progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
                            break;
                    }
                }
            });
        }

        try {
            s3Client.putObject(putRequest);
        } catch (AmazonClientException e) {
            throw new IOException("Cannot upload file", e);
        }

        return s3Client.getUrl(bucketName, resourceUrl);
    }

    /**
     * Returns every item whose key attribute equals the given value, across all result pages. An
     * exception from the client ends the loop and propagates to the caller.
     */
    public List<Map<String, AttributeValue>> queryDynamo(String tableName,
                                                         String primaryKey,
                                                         AttributeValue primaryKeyValue,
                                                         List<String> projections) throws AmazonClientException {

        Map<String, Condition> conditionMap = new HashMap<>();
        Condition condition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(primaryKeyValue);
        conditionMap.put(primaryKey, condition);

        // Each page holds at most 400 items, reads are strongly consistent, and consumed capacity
        // is requested for the whole call.
        QueryRequest queryRequest = new QueryRequest()
                .withTableName(tableName)
                .withKeyConditions(conditionMap)
                .withLimit(400)
                .withConsistentRead(true)
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);

        // Null or empty projections return whole items; otherwise the names are joined, as in "a,
        // b".
        if (projections != null && !projections.isEmpty()) {
            String projectionExpression = TextUtils.join(", ", projections);
            queryRequest.setProjectionExpression(projectionExpression);
        }

        Map<String, AttributeValue> lastEvaluatedKey = null;

        List<Map<String, AttributeValue>> result = new ArrayList<>();
        // The first pass sends a null start key, so the query begins at the start. Each later pass
        // resumes after the previous page's last key, until the service returns none.
        do {
            queryRequest = queryRequest.withExclusiveStartKey(lastEvaluatedKey);
            QueryResult scanResult = dynamoClient.query(queryRequest);

            result.addAll(scanResult.getItems());
            lastEvaluatedKey = scanResult.getLastEvaluatedKey();

        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Reports a failed write: the exception and, when known, the requests left unwritten,
     * flattened across all tables.
     */
    public static class FailedBatch {
        private List<WriteRequest> unprocessedItems = new ArrayList<>();
        private Exception exception;

        public void setUnprocessedItems(Map<String, List<WriteRequest>> unprocessedItems) {
            for (String key : unprocessedItems.keySet()) {
                List<WriteRequest> requests = unprocessedItems.get(key);
                this.unprocessedItems.addAll(requests);
            }
        }

        public void setException(Exception excetpion) {
            this.exception = excetpion;
        }

        public Exception getException() {
            return exception;
        }

    }

    /**
     * Duplicates are removed first, keeping first-seen order, and the rest is sent in chunks of
     * 25; for example, 60 distinct requests go out as 25, 25 and 10. The first chunk that fails
     * stops the loop and is returned, and earlier chunks are already written. Returns null on full
     * success, and a FailedBatch holding no items for an empty list.
     */
    public FailedBatch batchWriteToDynamoTable(String tableName, List<WriteRequest> requestItems) {
        if (!requestItems.isEmpty()) {
            List<List<WriteRequest>> partitionRequests = Lists.partition(ImmutableSet.copyOf(requestItems).asList(), 25);
            for (List<WriteRequest> requests : partitionRequests) {
                Map<String, List<WriteRequest>> requestMap = new HashMap<>();
                requestMap.put(tableName, requests);
                FailedBatch unprocessedItems = doBatchWriteItemWithRetry(requestMap);
                if (unprocessedItems != null) {
                    return unprocessedItems;
                }
            }
        } else {
            FailedBatch failedBatch = new FailedBatch();
            failedBatch.setException(new RuntimeException("WriteRequests collection is empty"));
            return failedBatch;
        }
        return null;
    }

    /**
     * Writes the batch, resending unprocessed items up to three attempts in total.
     * Returns null when everything was written, otherwise the failed batch.
     */
    private FailedBatch doBatchWriteItemWithRetry(Map<String,List<WriteRequest>> batch) {
        // Starts as the full batch and, after each call, is replaced by whatever the service
        // reports as unprocessed.
        Map<String,List<WriteRequest>> pendingItems = batch;
        BatchWriteItemResult result = null;
        int retries = 0;
        do {
            Log.d(TAG, "Making the request. Retries = " + retries);
            try {
                BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest()
                        .withRequestItems(pendingItems)
                        .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
                result = dynamoClient.batchWriteItem(batchWriteItemRequest);
            } catch (Exception e) {
                FailedBatch failedBatch = new FailedBatch();
                failedBatch.setUnprocessedItems(pendingItems);
                failedBatch.setException(e);
                return failedBatch;
            }
            pendingItems = result.getUnprocessedItems();
            Log.d(TAG, "Unprocessed Put and Delete requests: \n" + result.getUnprocessedItems());

            retries++;
            // For example, if the first and second calls each leave items and the third still
            // leaves some, retries is 3 here and those items are returned. Items left after only
            // one or two calls are resent at once, with no delay.
            if (retries >= 3 && pendingItems.size() > 0) {
                FailedBatch failedBatch = new FailedBatch();
                failedBatch.setUnprocessedItems(pendingItems);
                failedBatch.setException(new RuntimeException("The number of repetitions of requests exceeded"));
                return failedBatch;
            }
        } while (pendingItems.size() > 0);

        return null;
    }

}
