/*
 * Declares the IOException subtype that carries a download failure message.
 */
package app.offline

import java.io.IOException

class DownloadException(message: String) : IOException(message)
