/*
 * Pairs a success flag with the page payload found under "data".
 */
package id.valdemex.dbeacon.data.response

import com.google.gson.annotations.SerializedName

data class NewsResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: NewsDataPayload,
)
