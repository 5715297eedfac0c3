package model

/** A goods category in the home tab's row. */
data class GoodsTabItem(val id: Int, private val name: String, private val selected: Boolean = false) {
    fun name() = name
    fun selected() = selected
}

/** A consumption plan in the 省钱工具 tab. */
data class ConsumptionPlanItem(private val label: String, private val title: String, private val description: String) {
    fun label() = label
    fun title() = title
    fun description() = description
}
