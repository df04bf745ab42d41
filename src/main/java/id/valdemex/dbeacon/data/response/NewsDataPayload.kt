/*
 * Maps one page of a paged news listing, with Gson taking the snake_case JSON keys named in
 * SerializedName.
 */
package id.valdemex.dbeacon.data.response

import com.google.gson.annotations.SerializedName
import id.valdemex.dbeacon.data.entity.NewsArticle

data class NewsDataPayload(
    @SerializedName("data")
    val articles: List<NewsArticle>,
    @SerializedName("current_page")
    val currentPage: Int,
    @SerializedName("last_page")
    val lastPage: Int,
    @SerializedName("per_page")
    val perPage: Int,
    @SerializedName("total")
    val total: Int,
)
