/*
 * Pairs an id with a label; toString returns the label, so an ArrayAdapter displays it.
 */
package id.valdemex.dbeacon.data.entity

class SpinnerItem(val id: Int, private val name: String) {
    override fun toString(): String {
        return name
    }
}
