/*
 * Looks up the Control matching a view's controlId through the application's app module and
 * config, returning null when either is missing.
 */
package com.solrafen.norranex

import com.solrafen.norranex.application.NorranexAppModule
import com.solrafen.norranex.config.Config
import com.solrafen.norranex.config.controls.Control
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.values.SValue

fun <T : Control> SView<out SValue>.getControlById(): T? {
    val appModule: NorranexAppModule<*>? = NorranexApplication.getInstance().appModule
    appModule?.let {
        val config: Config? = it.config
        config?.let {
            return it.getControlById<T>(controlId)
        }
    }
    return null
}

/**
 * Java callers see this as getControlOf, and T is inferred as Control here.
 */
@JvmName("getControlOf")
fun getControlById(view: SView<out SValue>): Control? = view.getControlById()
