/*
 * Wraps one OkHttp call that can fetch text, fetch bytes, post a url-encoded or multipart form, or
 * stream a response into a file. Each outcome reaches a TaskListener as an integer event code plus
 * a payload. A caller fills params (sent as request headers), formFields, postBody or filePath,
 * then calls an entry method that funnels into execute. execute builds the Request, tags it with a
 * RequestStats, and either runs it on the calling thread or enqueues it. Every received response
 * passes through handleResponse, which dispatches on responseType and submits the stats at the
 * end.
 */
package unnamed;

import android.text.TextUtils;

import com.drarobex.main.util.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

public abstract class AbstractHttpRequest extends BaseTask {
    public static final MediaType DEFAULT_MEDIA_TYPE = MediaType.parse(StringLookup.get("", ""));
    /**
     * Shared by all instances and changed only under the class lock in init; each new request
     * takes the next value as its stats id, so ids start at 1.
     */
    public static long instanceCounter = 0;
    /**
     * Size of the read buffer used by writeResponseToFile; setBufferSize ignores values below 1.
     */
    public int bufferSize = 32768;
    /**
     * Running total of bytes written to the target file, reported as the progress value; nothing
     * shown resets it.
     */
    public int bytesRead = 0;
    public String cookie;
    public Call call;
    public int contentLength;
    public boolean decodeEnabled = true;
    /**
     * Set by download; while true, error paths keep a partially written file instead of deleting
     * it.
     */
    public boolean downloadMode;
    /**
     * Sent either as a url-encoded form or as separate multipart parts; postForm replaces this map
     * rather than adding to it.
     */
    public Map formFields = new HashMap<>();
    public String host;
    public String path;
    public byte[] postBody;
    /**
     * Each entry becomes a request header in buildHeaders, in insertion order.
     */
    public Map params = new LinkedHashMap<>();
    /**
     * When true, the response header callback copies one stored header value into cookie.
     */
    public boolean ready;
    /**
     * Keys are lowercased header names, so a later header with the same name overwrites an earlier
     * one.
     */
    public Map responseHeaders = new LinkedHashMap<>();
    public int retryCount = 3;
    public int statusCode;
    public RequestStats stats;
    public TaskListener listener;
    /**
     * Dispatched in execute as 0 = GET, 1 = POST, 2 = DELETE; any other value leaves OkHttp's
     * default GET.
     */
    public int method = 0;
    public String filePath;
    public String url;
    public boolean resume = false;
    /**
     * Selects the handleResponse branch: 0 delivers text, 1 delivers bytes, 2 writes a file or
     * reads a multipart upload reply.
     */
    public int responseType = 0;

    /**
     * Hook applied in execute before the Request is built; the base version returns the url
     * unchanged.
     */
    public String resolveUrl(String url) {
        return url;
    }

    /**
     * The passed listener is discarded.
     */
    public void setOnHttpExceptionListener(HttpExceptionListener exceptionListener) {
    }

    public AbstractHttpRequest() {
        init(getNetworkState());
    }

    /**
     * The counter increment and the id assignment happen together under the class lock, so
     * requests constructed concurrently get distinct ids. The monitor log runs only for the first
     * instance created in the process.
     */
    public final void init(NetworkState networkInfo) {
        HttpMonitor.register(tag = createTag());
        networkState = networkInfo;
        synchronized (AbstractHttpRequest.class) {
            if (stats == null) {
                stats = new RequestStats();
            }
            if (instanceCounter == 0) {
                HttpMonitor.log(1, false, StringLookup.get("", ""));
            }
            instanceCounter++;
            stats.id = instanceCounter;
        }
    }

    public void setBufferSize(int bufferSize) {
        if (bufferSize > 0) {
            this.bufferSize = bufferSize;
        }
    }

    public AbstractHttpRequest setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Enabling again does not restore stats.mode after it was set to 3.
     */
    public AbstractHttpRequest setDecodeEnabled(boolean decodeEnabled) {
        this.decodeEnabled = decodeEnabled;
        this.stats.decodeEnabled = decodeEnabled;
        if (!decodeEnabled) {
            this.stats.mode = 3;
        }
        return this;
    }

    public void putParam(String key, String val) {
        this.params.put(key, val);
    }

    public final void storeHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            this.responseHeaders.put(headers.name(i).toLowerCase(), headers.value(i));
        }
    }

    /**
     * Acts only while a live call exists; clearing call afterwards makes every later isCanceled
     * check return true, which silences most listener events.
     */
    public void cancel() {
        if (!isCanceled()) {
            this.call.cancel();
            this.call = null;
            HttpMonitor.log(this.stats.id, false, StringLookup.get("", ""));
        }
    }

    public void deleteTargetFile() {
        String path = this.filePath;
        if (path != null && path.length() != 0) {
            FileUtils.delete(this.filePath);
        }
    }

    /**
     * Streams the body into filePath through a ProgressBody wrapper. It returns true only when the
     * stream reaches its end and false when cancellation is seen mid-stream. Input, output and the
     * response are closed in every case.
     */
    public final boolean writeResponseToFile(Response clientResponse) throws IOException {
        Response clientResponse2 = clientResponse.newBuilder()
                .body(new ProgressBody(clientResponse.body(), this.listener, this)).build();
        byte[] dataBuffer = new byte[this.bufferSize];
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = clientResponse2.body().byteStream();
            // OkHttp reports -1 when the length is unknown, and that value is what progress
            // reports as the total.
            this.contentLength = (int) clientResponse2.body().contentLength();
            if (!FileUtils.exists(this.filePath)) {
                FileUtils.ensureFile(this.filePath);
            }
            // Appends only on HTTP 206 Partial Content, so a resumed download continues the
            // existing file while a full 200 response overwrites it.
            output = new FileOutputStream(this.filePath, clientResponse.code() == 206);
            boolean completed;
            while (true) {
                int readCount = input.read(dataBuffer);
                if (readCount == -1) {
                    completed = true;
                    break;
                } else if (isCanceled()) {
                    completed = false;
                    break;
                } else {
                    this.bytesRead += readCount;
                    output.write(dataBuffer, 0, readCount);
                    // Event 8 is sent after every written chunk; event 7 is sent by handleResponse
                    // once the whole body is written.
                    notifyProgress(8);
                }
            }
            output.flush();
            return completed;
        } finally {
            AppUtils.closeQuietly(input);
            AppUtils.closeQuietly(output);
            AppUtils.closeQuietly(clientResponse2);
        }
    }

    /**
     * If adding an entry throws (for example, a header name or value OkHttp rejects), the error is
     * reported and the headers added so far are still returned.
     */
    public final Headers buildHeaders() {
        Headers.Builder headers = new Headers.Builder();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) this.params.entrySet()) {
                headers.add((String) entry.getKey(), (String) entry.getValue());
            }
        } catch (Exception e) {
            notifyError(StringLookup.get("", "") + e);
        }
        return headers.build();
    }

    /**
     * A raw postBody wins over everything; its media type comes from one params entry, or
     * DEFAULT_MEDIA_TYPE when that entry is empty. Multipart is used only for a non-resume POST
     * with responseType 2. Every other case, such as postForm's method 1 with type 0, gets a
     * url-encoded form.
     */
    public final RequestBody buildRequestBody() {
        MultipartBody.Builder multipartBuilder;
        if (this.postBody != null) {
            String contentType = (String) this.params.get(StringLookup.get("", ""));
            if (FileUtils.isEmpty(contentType)) {
                return RequestBody.create(DEFAULT_MEDIA_TYPE, this.postBody);
            }
            return RequestBody.create(MediaType.parse(contentType), this.postBody);
        } else if (this.resume || this.method != 1 || this.responseType != 2) {
            FormBody.Builder builder = new FormBody.Builder();
            try {
                for (Map.Entry field : (Set<Map.Entry>) this.formFields.entrySet()) {
                    // Entries with a null key or value are skipped instead of being sent.
                    if (!(field == null || field.getKey() == null || field.getValue() == null)) {
                        builder.add((String) field.getKey(), (String) field.getValue());
                    }
                }
                return builder.build();
            } catch (Exception e) {
                notifyError(StringLookup.get("", "") + e);
                // The error has already gone to the listener; execute then passes this null body
                // to post.
                return null;
            }
        } else {
            // Each form field becomes its own part whose two-element header is built around the
            // field name, and its body has no media type.
            multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            Map map = this.formFields;
            if (map != null && map.size() > 0) {
                Iterator iterator = this.formFields.entrySet().iterator();
                while (iterator.hasNext()) {
                    String[] partHeader = new String[2];
                    Map.Entry entry = (Map.Entry) iterator.next();
                    partHeader[0] = StringLookup.get("", "");
                    partHeader[1] = StringLookup.get("", "") + (String) entry.getKey()
                            + StringLookup.get("", "");
                    multipartBuilder.addPart(Headers.of(partHeader), RequestBody.create(null, (String) entry.getValue()));
                }
            }
            File file = new File(this.filePath);
            // The file part is attached only when filePath exists, with a media type guessed from
            // the path.
            if (file.exists()) {
                RequestBody rb = RequestBody.create(MediaType.parse(FileUtils.getMimeType(this.filePath)), file);
                multipartBuilder.addFormDataPart(StringLookup.get("", ""), this.filePath, rb);
            }
            return multipartBuilder.build();
        }
    }

    /**
     * Builds the request and runs it, synchronously when sync is true or enqueued otherwise. A
     * non-null network state of type -1 is treated as offline and produces event 0 without a
     * request. A null state proceeds as if connected.
     */
    public final void execute(boolean sync, String url, int method, int responseType) {
        try {
            NetworkState networkInfo = networkState;
            if (networkInfo == null || networkInfo.getType() != -1) {
                if (FileUtils.isEmpty(url)) {
                    this.listener.onEvent(this, 0, StringLookup.get("", ""));
                    return;
                }
                this.url = resolveUrl(url);
                this.method = method;
                this.responseType = responseType;
                // Clears the target file only for responseType 2 outside downloadMode and outside
                // a non-resume POST; for example, a GET with type 2 starts from an empty file,
                // while download keeps the file so a 206 reply can append to it.
                if (!((method == 1 && !this.resume) || responseType != 2 || this.downloadMode)) {
                    deleteTargetFile();
                }
                Request.Builder httpBuilder = new Request.Builder().url(this.url).tag(this.stats);
                // Stores the url as passed in, before resolveUrl.
                this.stats.url = url;
                networkInfo = networkState;
                // Network type 3 marks bit 1 in the stats flags.
                if (networkInfo != null && networkInfo.getType() == 3) {
                    this.stats.flags |= 1;
                }
                Headers reqHeaders = buildHeaders();
                if (reqHeaders != null) {
                    httpBuilder.headers(reqHeaders);
                }
                if (this.method == 0) {
                    httpBuilder = httpBuilder.get();
                } else if (this.method == 1) {
                    httpBuilder = httpBuilder.post(buildRequestBody());
                } else if (this.method == 2) {
                    httpBuilder = httpBuilder.delete();
                }
                // Runs when the stats tag reports a response. It records the status code, replaces
                // url on 301/302/303, then stores the headers and sends event 10 with the header
                // map. Headers are stored only when a listener is set.
                this.stats.eventListener = new RequestEventListener() {
                    @Override
                    public void onResponse(Response response) {
                        if (response != null) {
                            AbstractHttpRequest.this.statusCode = response.code();
                            if (AbstractHttpRequest.this.isRedirect() && response.body() != null) {
                                try {
                                    // the redirect target is read from the body's private header field
                                    String location = ((Headers) AbstractHttpRequest.getFieldValue(
                                            (RealResponseBody) response.body(), StringLookup.get("", "")))
                                            .get(StringLookup.get("", ""));
                                    if (!TextUtils.isEmpty(location)) {
                                        AbstractHttpRequest.this.url = location;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (AbstractHttpRequest.this.listener != null) {
                                AbstractHttpRequest.this.storeHeaders(response.headers());
                                if (AbstractHttpRequest.this.ready) {
                                    AbstractHttpRequest.this.cookie = (String) AbstractHttpRequest.this.responseHeaders
                                            .get(StringLookup.get("", ""));
                                }
                                AbstractHttpRequest.this.listener.onEvent(AbstractHttpRequest.this, 10,
                                        AbstractHttpRequest.this.responseHeaders);
                            }
                        }
                    }

                    @Override
                    public void onRequest(Request request) {
                    }
                };
                Request httpRequest = httpBuilder.build();
                HttpUrl reqURL = httpRequest.url();
                this.host = reqURL.host();
                this.path = reqURL.encodedPath();
                // A client is obtained per request from its stats.
                OkHttpClient client = HttpMonitor.createClient(this.stats);
                this.call = client.newCall(httpRequest);
                if (sync) {
                    // On the sync path handleResponse runs on the calling thread, and exceptions
                    // from execute land in the catch blocks below.
                    handleResponse(this.call.execute());
                } else {
                    this.call.enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response clientResponse) {
                            AbstractHttpRequest.this.handleResponse(clientResponse);
                        }

                        @Override
                        public void onFailure(Call call, IOException exception) {
                            // Failures after cancel are not reported; otherwise bit 2 in the stats
                            // flags marks the request as failed before the stats are submitted.
                            if (!AbstractHttpRequest.this.isCanceled()) {
                                AbstractHttpRequest.this.notifyError(StringLookup.get("", "") + exception);
                                HttpMonitor.reportException(999, AbstractHttpRequest.this.stats.label, exception.toString(),
                                        AbstractHttpRequest.this.host, AbstractHttpRequest.this.path, exception);
                                RequestStats requestStats = AbstractHttpRequest.this.stats;
                                requestStats.flags |= 2;
                                HttpMonitor.submitStats(requestStats);
                            }
                        }
                    });
                }
                return;
            }
            this.listener.onEvent(this, 0, StringLookup.get("", ""));
        } catch (SocketTimeoutException e) {
            if (!isCanceled()) {
                notifyError(StringLookup.get("", "") + e);
                HttpMonitor.reportTimeout(2, this.host, this.stats.label, this.path, e.getMessage());
                RequestStats requestStats = this.stats;
                requestStats.flags |= 2;
                HttpMonitor.submitStats(requestStats);
                return;
            }
            e.printStackTrace();
        } catch (Throwable e2) {
            // A null call means the failure happened before the call was created. isCanceled is
            // then true, so notifyError would stay silent; this line sends event 0 directly
            // instead.
            if (this.call == null && this.listener != null) {
                this.listener.onEvent(this, 0, StringLookup.get("", "") + e2);
            }
            if (!isCanceled()) {
                notifyError(StringLookup.get("", "") + e2);
                HttpMonitor.reportException(999, this.stats.label, e2.toString(), this.host, this.path, e2);
                RequestStats requestStats = this.stats;
                requestStats.flags |= 2;
                HttpMonitor.submitStats(requestStats);
                return;
            }
            e2.printStackTrace();
        }
    }

    /**
     * A null call counts as canceled, so this is true both before execute creates the call and
     * after cancel clears it. Any exception while checking also yields true.
     */
    public final boolean isCanceled() {
        boolean canceled = true;
        try {
            Call currentCall = this.call;
            if (currentCall != null && !currentCall.isCanceled()) {
                canceled = false;
            }
            return canceled;
        } catch (Throwable th) {
            return true;
        }
    }

    /**
     * Only 301, 302 and 303 count; 307 and 308 are not treated as redirects here.
     */
    public boolean isRedirect() {
        int status = this.statusCode;
        return status == 301 || status == 302 || status == 303;
    }

    /**
     * Always closes the response and submits the stats, including the canceled and failing paths.
     */
    public final void handleResponse(Response response) {
        try {
            if (isCanceled()) {
                notifyError(StringLookup.get("", ""));
            } else {
                this.statusCode = response.code();
                this.stats.statusCode = this.statusCode;
                if (response.isSuccessful()) {
                    switch (this.responseType) {
                        case 0:
                            if (!isCanceled() && this.listener != null) {
                                String data = response.body().string();
                                if (data != null) {
                                    this.stats.contentLength = data.length();
                                }
                                // The body is decrypted unless it starts with a fixed prefix;
                                // either way the text is logged and delivered as event 5.
                                if (this.decodeEnabled && !data.startsWith(StringLookup.get("", ""))) {
                                    data = new String(Signature.decryptBody(data));
                                    HttpMonitor.log(this.stats.id, false, StringLookup.get("", "") + data);
                                } else {
                                    HttpMonitor.log(this.stats.id, false, StringLookup.get("", "") + data);
                                }
                                this.listener.onEvent(this, 5, data);
                            }
                            break;
                        case 1:
                            if (!isCanceled() && this.listener != null) {
                                byte[] bytes = response.body().bytes();
                                if (bytes != null) {
                                    this.stats.contentLength = bytes.length;
                                }
                                this.listener.onEvent(this, 6, bytes);
                            }
                            break;
                        case 2:
                            // A multipart upload's reply is delivered as text (event 5); any other
                            // type-2 request writes the body to filePath.
                            if (!this.resume && this.method == 1 && this.responseType == 2) {
                                if (!isCanceled() && this.listener != null) {
                                    this.listener.onEvent(this, 5, response.body().string());
                                }
                            } else {
                                try {
                                    if (!isCanceled()) {
                                        this.stats.contentLength = response.body().contentLength();
                                        if (writeResponseToFile(response)) {
                                            // Event 7 is sent only when the whole body was
                                            // written; a canceled transfer sends no completion
                                            // event.
                                            notifyProgress(7);
                                        }
                                    }
                                } catch (IOException e) {
                                    // A partial file is removed after an IO error unless
                                    // downloadMode is set, so an interrupted download can resume
                                    // later.
                                    if (!this.downloadMode) {
                                        deleteTargetFile();
                                    }
                                    if (!isCanceled()) {
                                        notifyError(StringLookup.get("", ""));
                                        if (!isCanceled()) {
                                            HttpMonitor.reportException(999, this.stats.label, e.toString(), this.host, this.path, e);
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // 304 Not Modified produces event 9 with no payload; other non-success codes
                    // below 400 produce no event.
                    if (this.statusCode == 304) {
                        if (!isCanceled() && this.listener != null) {
                            this.listener.onEvent(this, 9, null);
                        }
                    }
                    if (this.statusCode >= 400) {
                        // Status 699 skips the monitor report but still reaches notifyError.
                        if (this.statusCode != 699) {
                            HttpMonitor.reportStatus(4, this.statusCode, this.path, this.stats.label, this.host);
                        }
                        notifyError(StringLookup.get("", "") + this.statusCode);
                    }
                }
            }
        } catch (Exception e2) {
            // Marks the request as failed in the stats flags before anything is reported.
            this.stats.flags |= 2;
            if (!isCanceled()) {
                notifyError(StringLookup.get("", "") + e2);
                if (!isCanceled()) {
                    HttpMonitor.reportException(999, this.stats.label, e2.toString(), this.host, this.path, e2);
                }
            }
        } finally {
            AppUtils.closeQuietly(response);
            HttpMonitor.submitStats(this.stats);
        }
    }

    /**
     * Sends a progress snapshot under the given code (8 per chunk, 7 on completion) carrying
     * filePath, total, current and cookie.
     */
    public final void notifyProgress(int opcode) {
        if (this.listener != null) {
            DownloadProgress progress = new DownloadProgress();
            progress.filePath = this.filePath;
            progress.total = this.contentLength;
            progress.current = this.bytesRead;
            progress.cookie = this.cookie;
            this.listener.onEvent(this, opcode, progress);
        }
    }

    /**
     * Deletes the target file outside downloadMode even when the call is canceled; logging and
     * event 0 happen only while the call is live.
     */
    public final void notifyError(String message) {
        if (!isCanceled()) {
            HttpMonitor.log(this.stats.id, true, message);
        }
        if (!this.downloadMode) {
            deleteTargetFile();
        }
        if (!isCanceled() && this.listener != null) {
            this.listener.onEvent(this, 0, message);
        }
    }

    /**
     * Blocking GET whose body is delivered as text.
     */
    public void getSync(String url) {
        execute(true, url, 0, 0);
    }

    /**
     * Asynchronous GET whose body is delivered as text.
     */
    public void get2(String url) {
        execute(false, url, 0, 0);
    }

    /**
     * downloadMode keeps an existing file, so a 206 reply appends to it.
     */
    public void download(String url, String filePath) {
        this.filePath = filePath;
        this.downloadMode = true;
        execute(false, url, 0, 2);
    }

    /**
     * Asynchronous POST whose reply is delivered as text; with no postBody the fields go out
     * url-encoded.
     */
    public void postForm(String url, Map<String, String> data) {
        this.formFields = data;
        execute(false, url, 1, 0);
    }

    /**
     * Same as postForm.
     */
    public void execute(String url, Map<String, String> data) {
        postForm(url, data);
    }

    public void get(String url) {
        get2(url);
    }

    /**
     * Searches the object's class, then each superclass, for a declared field with this name and
     * reads it after making it accessible. Returns null for a null object, a missing field, or a
     * failed read.
     */
    public static Object getFieldValue(Object obj, String name) {
        if (obj == null) {
            return null;
        }
        Class<?> clazz = obj.getClass();
        Field field = null;
        while (field == null && clazz != null) {
            try {
                field = clazz.getDeclaredField(name);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (field == null) {
                clazz = clazz.getSuperclass();
            }
        }
        if (field != null) {
            try {
                return field.get(obj);
            } catch (IllegalArgumentException e2) {
                e2.printStackTrace();
            } catch (IllegalAccessException e3) {
                e3.printStackTrace();
            }
        }
        return null;
    }
}
