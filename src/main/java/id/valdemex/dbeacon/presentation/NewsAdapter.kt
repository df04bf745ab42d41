/*
 * Shows news articles in a RecyclerView, each row with a title, excerpt, category and date, plus
 * an image loaded by Picasso. A page of results is either set with updateData or appended with
 * addData, and both redraw the whole list. Tapping a row passes its article to the click callback
 * given to the constructor.
 */
package id.valdemex.dbeacon.presentation

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import id.valdemex.dbeacon.R
import id.valdemex.dbeacon.data.entity.NewsArticle
import id.valdemex.dbeacon.databinding.ItemNewsBinding

class NewsAdapter(
    private var articles: List<NewsArticle>,
    private val onItemClick: (NewsArticle) -> Unit
) : RecyclerView.Adapter<NewsAdapter.NewsViewHolder>() {

    /**
     * Swaps in the new list and redraws every row.
     */
    fun updateData(newArticles: List<NewsArticle>) {
        this.articles = newArticles
        notifyDataSetChanged()
    }

    /**
     * Shows the next page's articles after the ones already shown.
     */
    fun addData(moreArticles: List<NewsArticle>) {
        // Builds a new list with the old items first, so positions already on screen stay where
        // they are.
        updateData(articles + moreArticles)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        val binding = ItemNewsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NewsViewHolder(binding)
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        holder.bind(articles[position])
    }

    override fun getItemCount(): Int = articles.size

    /**
     * Inner, so bind can reach the adapter's onItemClick.
     */
    inner class NewsViewHolder(private val binding: ItemNewsBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(article: NewsArticle) {
            binding.tvNewsTitle.text = article.title
            binding.tvNewsExcerpt.text = article.excerpt
            // For category "info-penting" with no publish date, the result is "Informasi - -".
            binding.tvNewsMeta.text = "${formatCategory(article.category)} - ${article.publishedAt ?: "-"}"

            // An empty URL skips Picasso and sets the logo directly, so a recycled row never keeps
            // the previous article's image.
            if (article.featuredImageUrl.isNotEmpty()) {
                Picasso.get()
                    .load(article.featuredImageUrl)
                    .placeholder(R.drawable.logo_dishub)
                    .error(R.drawable.logo_dishub)
                    .into(binding.ivNewsImage)
            } else {
                binding.ivNewsImage.setImageResource(R.drawable.logo_dishub)
            }

            // The listener is set again on every bind, so a recycled holder always reports the
            // article it currently shows.
            binding.root.setOnClickListener {
                onItemClick(article)
            }
        }

        private fun formatCategory(category: String): String {
            // Any category not listed here is shown exactly as it is stored.
            return when (category) {
                "berita" -> "Berita"
                "info-penting" -> "Informasi"
                else -> category
            }
        }
    }
}
