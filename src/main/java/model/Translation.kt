/*
 * Pairs a locale string with a subscribe_uid, both mapped by Gson.
 */
package model

import com.google.gson.annotations.SerializedName

data class Translation(
    @SerializedName("locale") var locale: String,
    @SerializedName("subscribe_uid") var subscribeUid: String
)
