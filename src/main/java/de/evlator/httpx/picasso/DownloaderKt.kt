/*
 * Installs the disk-cached Downloader on a Picasso builder, with cache bounds defaulting to 5 MiB
 * and 50 MiB.
 */
@file:JvmName("DownloaderKt")

package de.evlator.httpx.picasso

import android.content.Context
import com.squareup.picasso.Picasso

@JvmOverloads
fun Picasso.Builder.configureCallFactoryAndDiskCache(
    context: Context,
    minCacheSize: Long = 5 * 1024 * 1024, // 5MiB
    maxCacheSize: Long = 50 * 1024 * 1024
): Picasso.Builder =
    downloader(Downloader(context, minCacheSize, maxCacheSize))
