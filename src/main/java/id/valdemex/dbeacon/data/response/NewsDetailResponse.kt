/*
 * Pairs a success flag with one article, which Gson reads from the "data" key.
 */
package id.valdemex.dbeacon.data.response

import com.google.gson.annotations.SerializedName
import id.valdemex.dbeacon.data.entity.NewsArticle

data class NewsDetailResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val article: NewsArticle,
)
