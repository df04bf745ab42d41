/*
 * Gson model for a news article, with SerializedName mapping snake_case JSON keys such as
 * featured_image_url onto camelCase properties.
 */
package id.valdemex.dbeacon.data.entity

import com.google.gson.annotations.SerializedName

data class NewsArticle(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("slug") val slug: String,
    @SerializedName("category") val category: String,
    @SerializedName("excerpt") val excerpt: String,
    @SerializedName("featured_image_url") val featuredImageUrl: String,
    @SerializedName("published_at") val publishedAt: String?,
    @SerializedName("content_html") val contentHtml: String? = null,
    @SerializedName("content_text") val contentText: String? = null
)
