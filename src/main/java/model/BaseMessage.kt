/*
 * Generic Gson envelope carrying an event name, a kind, a nullable trace id and a payload of type
 * T.
 */
package model

import com.google.gson.annotations.SerializedName

data class BaseMessage<T>(
    @SerializedName("event")
    var event: String,
    @SerializedName("kind")
    var kind: String,
    @SerializedName("trace_id")
    var trace_id: String?,
    @SerializedName("data")
    var data: T
)
