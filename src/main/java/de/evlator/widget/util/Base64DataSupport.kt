/*
 * One object plays three roles in Coil's pipeline. As a mapper it turns a matching String into
 * Base64Data, as a keyer it gives the full URI as the cache key, and as a fetcher factory it
 * creates a fetcher that decodes the base64 text.
 */
package de.evlator.widget.util

import android.util.Base64
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.key.Keyer
import coil.map.Mapper
import coil.request.Options
import okio.Buffer

/**
 * Lets Coil load base64 data URIs of the types BASE64_DATA_REGEX accepts: Strings of that form are
 * mapped to Base64Data, which is keyed by its URI and fetched by decoding it in memory.
 */
class Base64DataSupport : Mapper<String, Base64Data>, Keyer<Base64Data>, Fetcher.Factory<Base64Data> {

    override fun map(data: String, options: Options): Base64Data? =
        if (BASE64_DATA_REGEX.containsMatchIn(data)) Base64Data(data) else null

    override fun key(data: Base64Data, options: Options): String = data.uri

    override fun create(data: Base64Data, options: Options, imageLoader: ImageLoader): Fetcher = object : Fetcher {
        override suspend fun fetch(): FetchResult {
            // Decoding runs in memory, with no network or disk, hence DataSource.MEMORY; malformed
            // base64 makes decode throw IllegalArgumentException.
            val bytes = Base64.decode(data.base64, Base64.DEFAULT)
            return SourceResult(
                source = ImageSource(Buffer().write(bytes), options.context),
                mimeType = data.mimeType,
                dataSource = DataSource.MEMORY
            )
        }
    }
}
