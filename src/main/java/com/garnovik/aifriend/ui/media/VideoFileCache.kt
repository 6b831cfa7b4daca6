/*
 * resolve() passes non-HTTP(S) strings through unchanged and otherwise calls cache(), which runs
 * on the IO dispatcher. cache() names the file by the URL's SHA-256 hash plus an extension from
 * videoExtension(), and reuses a non-empty existing file. If there is none, it downloads through
 * one shared OkHttpClient into a unique temp file and then moves that file to the target name.
 */
package com.garnovik.aifriend.ui.media

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads HTTP(S) video URLs to the app cache; returns a file URI string,
 * or the original URL if caching fails.
 */
object VideoFileCache {
    private val client = OkHttpClient()

    suspend fun resolve(context: Context, sourceUrl: String): String {
        if (!sourceUrl.startsWith("http://") && !sourceUrl.startsWith("https://")) return sourceUrl
        // Any thrown failure (HTTP error, empty body, IO error) falls back to the original URL.
        return runCatching { cache(context, sourceUrl) }.getOrElse { sourceUrl }
    }

    private suspend fun cache(context: Context, sourceUrl: String): String = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "videos").apply { mkdirs() }
        val extension = videoExtension(sourceUrl)
        val target = File(cacheDir, "${sha256(sourceUrl)}.$extension")
        // A zero-length file counts as missing and is downloaded again.
        if (target.exists() && target.length() > 0L) {
            return@withContext Uri.fromFile(target).toString()
        }
        // Writing to a temp file first keeps partial downloads from appearing under the target
        // name; each download has its own, so two at once never write the same file.
        val temp = File(cacheDir, "${target.name}.${UUID.randomUUID()}.tmp")
        val request = Request.Builder().url(sourceUrl).build()
        // execute() blocks, which is why this runs on Dispatchers.IO; use closes the response.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Video download failed: HTTP ${response.code}")
            val body = response.body ?: throw IOException("Video download failed: empty body")
            FileOutputStream(temp).use { output ->
                body.byteStream().use { input -> input.copyTo(output) }
            }
        }
        if (temp.length() <= 0L) {
            temp.delete()
            throw IOException("Video download failed: empty file")
        }
        // Clears a target that another download may have finished meanwhile, so the move below
        // replaces it.
        if (target.exists()) target.delete()
        // If renameTo fails, copying and then deleting the temp file still leaves the target in
        // place.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
        Uri.fromFile(target).toString()
    }

    internal fun videoExtension(sourceUrl: String): String {
        val path = runCatching { Uri.parse(sourceUrl).path.orEmpty() }.getOrDefault("")
        val extension = path.substringAfterLast('.', "").lowercase()
        return extension.takeIf { it in setOf("mp4", "webm", "mov", "m4v") } ?: "mp4"
    }

    internal fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        // Masking with 0xff keeps each byte in 0..255, so every byte gives two lowercase hex
        // digits and the hash is 64 characters.
        return bytes.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
