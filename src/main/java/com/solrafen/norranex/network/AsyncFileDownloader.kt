/*
 * Downloads a URL into a file on the IO scheduler and shares one ReplaySubject per URL. Concurrent
 * calls for the same URL join the running download, and late subscribers still receive its (url,
 * file) pair. The map entry is removed on success or error, so a later call starts a new download.
 * downloadSync performs the blocking fetch and copy.
 */
package com.solrafen.norranex.network

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.apache.commons.io.IOUtils
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.ReplaySubject

object AsyncFileDownloader {

    private val downloadSubjects = HashMap<String, ReplaySubject<Pair<String, File>>>()

    @Synchronized
    fun download(url: String, file: File, client: OkHttpClient): ReplaySubject<Pair<String, File>> {
        val pair = Pair(url, file)
        val subject: ReplaySubject<Pair<String, File>>

        // A download already in progress for this url is shared instead of started again
        if (downloadSubjects.containsKey(url)) {
            // The existing subject is returned even when file differs, so this caller receives the
            // first caller's file.
            subject = downloadSubjects[url]!!
        } else {
            subject = ReplaySubject.create<Pair<String, File>>()
            downloadSubjects.put(url, subject)

            Observable.just(pair)
                    .subscribeOn(Schedulers.io())
                    .map { pair ->
                        downloadSync(pair.first, pair.second, client)
                        pair
                    }
                    .doOnNext { pair ->
                        Log.d("Download:", "File loaded " + pair.second + " from " + pair.first)
                        // This callback runs on an IO thread, so removal takes the same lock that
                        // download holds.
                        synchronized(this) { downloadSubjects.remove(pair.first) }
                    }
                    .doOnError {
                        synchronized(this) { downloadSubjects.remove(url) }
                    }
                    .subscribe(subject)
        }
        return subject
    }

    fun downloadSync(url: String, file: File, client: OkHttpClient) {
        Log.d("Download:", "Start " + file + " from " + url)
        val request = Request.Builder()
                .get()
                .url(url)
                .build()

        val response: Response

        // Builds a derived client with a 90 s connect timeout and a 15 min read timeout, leaving
        // the passed client as it was.
        val httpClient = client.newBuilder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.MINUTES)
                .build()

        response = httpClient.newCall(request).execute()

        // A non-2xx status throws here, which reaches doOnError and then the subject's
        // subscribers.
        if (!response.isSuccessful) {
            throw Exception("Request unsuccessful. Error loading file " + url)
        }

        // Overwrites the file, and use closes the stream even if the copy fails.
        FileOutputStream(file).use {
            IOUtils.copy(response.body().byteStream(), it)
        }
    }
}
