package com.velvomex.migarante.ui.theme

// Default content type for list items: none
object SolicitudesGaranteScreenNoContentType : (Any?) -> Void? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
