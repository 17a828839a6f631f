/*
 * Enumerates two values, FORM and PDF, with no fields or behavior.
 */
package com.solrafen.norranex.ui.view.pdf

enum class FormMode {
    FORM,
    PDF
}
