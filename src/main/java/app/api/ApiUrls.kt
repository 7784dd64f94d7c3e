/*
 * Joins UrlConfig.baseUrl with a path, concatenating directly when the base ends with the
 * decrypted suffix and otherwise inserting a slash between them.
 */
package app.api

import co.rendania.translation.StringFogHelper
import app.config.UrlConfig

fun buildUrl(path: String): String {
    val base = UrlConfig.baseUrl
    return if (base.endsWith(
            StringFogHelper.fogImpl.decrypt(
                byteArrayOf(-95),
                byteArrayOf(-114, 127, -12, 93, -107, -56, -18, -115)
            )
        )
    ) {
        base + path
    } else {
        "$base/$path"
    }
}
