package id.valdemex.dbeacon.data.entity

class SpinnerItem(private val _id: Int, private val _name: String) {
    val id: Int
        get() = _id

    /**
     * Returns only the name, so toString-based adapters show it, not the id.
     */
    override fun toString(): String {
        return _name
    }
}
