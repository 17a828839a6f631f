/*
 * Holds a page's title, controls and optional canvas settings.
 */
package com.solrafen.norranex.config.controls

import com.solrafen.norranex.config.CanvasSettings

class NorranexPage (
        var title: String? = null,
        var controls: List<Control> = ArrayList(),
        var canvas: CanvasSettings? = null
) {
    /**
     * Leaves canvas null.
     */
    constructor(title: String?, controls: List<Control>) : this(title, controls, null)
}
