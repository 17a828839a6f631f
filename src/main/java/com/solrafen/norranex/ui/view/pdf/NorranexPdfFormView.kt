/*
 * Shows one page of a PDF form and lays input overlays over it, each tied to an SView. loadPage
 * fetches the PDF on an IO thread, using a cached file when one exists and downloading it
 * otherwise, then renders the page on the main thread while a centered progress bar is shown. bind
 * builds an overlay and binder pair for each control, registers them with the base view and
 * records the binder by control id so getBinder can find it later. Call recycle when the view is
 * discarded, so a pending load stops and the PDF view is released.
 */
package com.solrafen.norranex.ui.view.pdf

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.norranex.library.pdf.PdfFormView
import com.norranex.library.pdf.PdfOverlayBinder
import com.norranex.library.pdf.overlay.BreakerPdfOverlay
import com.norranex.library.pdf.overlay.CheckboxPdfOverlay
import com.norranex.library.pdf.overlay.DropdownPdfOverlay
import com.norranex.library.pdf.overlay.ImagePdfOverlay
import com.norranex.library.pdf.overlay.RadioPdfOverlay
import com.norranex.library.pdf.overlay.StaticImagePdfOverlay
import com.norranex.library.pdf.overlay.TextButtonPdfOverlay
import com.norranex.library.pdf.overlay.TextInputPdfOverlay
import com.norranex.library.pdf.overlay.TextPdfOverlay
import com.norranex.library.pdf.setVisible
import com.solrafen.norranex.config.controls.Control
import com.solrafen.norranex.config.controls.PdfControl
import com.solrafen.norranex.network.AsyncFileDownloader
import com.solrafen.norranex.network.HttpClientFactory
import com.solrafen.norranex.storage.InternalStorageProvider
import com.solrafen.norranex.ui.view.SBooleanInputView
import com.solrafen.norranex.ui.view.SImageView
import com.solrafen.norranex.ui.view.SMultiChoiceView
import com.solrafen.norranex.ui.view.SRadioInputView
import com.solrafen.norranex.ui.view.SSectionBreakerView
import com.solrafen.norranex.ui.view.SSimpleLabelView
import com.solrafen.norranex.ui.view.STextInputView
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.ui.view.pdf.binder.BreakerOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.ClickableOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.ImageFileOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.ImageOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.SBooleanInputViewPdfOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.SRadioInputViewPdfOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.TextLabelOverlayBinder
import com.solrafen.norranex.ui.view.pdf.binder.TextPdfOverlayBinder
import com.solrafen.norranex.ui.view.styled.ImageIconInputView
import com.solrafen.norranex.values.SFileValue
import com.solrafen.norranex.values.SValue

import com.norranex_corp.time_reporting.R

import java.io.FileInputStream

import kotlin.Pair

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NorranexPdfFormView(context: Context) : PdfFormView(context) {

    /**
     * Holds the latest PDF load so that recycle can cancel it; each loadPage call overwrites it.
     */
    private var pdfLoadSubscription: Subscription? = null
    /**
     * Created lazily by the first showProgress call and reused after that, so only one progress
     * bar is ever added.
     */
    private var progressView: View? = null
    /**
     * Maps control ids to their binders; binding the same id again replaces the earlier entry.
     */
    private val binders = mutableMapOf<String, PdfOverlayBinder<*>>()

    /**
     * Whatever happens, the progress bar is hidden at the end: after rendering, on error, or on
     * completion. When no cache file can be created the stream is empty, so only onCompleted runs
     * and nothing is shown.
     */
    fun loadPage(url: String, page: Int) {
        showProgress()
        pdfLoadSubscription = Observable.just(url)
            .subscribeOn(Schedulers.io())
            .flatMap { _ ->
                // Uses the cached copy when present, otherwise downloads it first
                val resultFile = InternalStorageProvider.getInstance().appStorage.downloads().newCachedFile(url, 2)
                // A null cache file means the file cannot be stored; returning an empty Observable
                // ends the load without any value or error.
                if (resultFile != null) {
                    // The cache check is only whether the file exists, so a partial or corrupt
                    // file would be reused. That is why the render error path below deletes it.
                    if (!resultFile.exists()) {
                        AsyncFileDownloader.download(url, resultFile, HttpClientFactory.createHttpClient())
                    } else {
                        // Wraps the cached file in the same (url, file) pair the download emits,
                        // so both branches feed one onNext handler.
                        Observable.just(Pair(url, resultFile))
                    }
                } else {
                    Observable.empty()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Only the file is needed; the url half of the pair is ignored.
                    val (_, pdfFile) = it
                    try {
                        // Hands the opened stream to the base class's page loader for the
                        // requested page.
                        loadPage(FileInputStream(pdfFile), page)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        Toast.makeText(context, "Can't show PDF file", Toast.LENGTH_LONG).show()
                        try {
                            // Deleting the file makes the next loadPage call for this url download
                            // it again instead of reusing the same bad copy.
                            pdfFile.delete()
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                        }
                    }
                    // Called after both success and failure of rendering, because onCompleted also
                    // follows this callback.
                    hideProgress()
                },
                {
                    // Network or storage errors end up here, not in the try block above, so they
                    // show no Toast; they are only logged.
                    hideProgress()
                    Log.e("Pdf loading", it.message, it)
                },
                { hideProgress() }
            )
    }

    fun showProgress() {
        if (progressView == null) {
            // Width and height come from dimension resources, and Gravity.CENTER places the bar in
            // the middle of the frame.
            progressView = ProgressBar(context).also {
                addView(it, FrameLayout.LayoutParams(
                    context.resources.getDimensionPixelSize(R.dimen.pdf_form_progress_width),
                    context.resources.getDimensionPixelSize(R.dimen.pdf_form_progress_height),
                    Gravity.CENTER))
            }
        }
        progressView?.setVisible(true)
    }

    fun hideProgress() {
        progressView?.setVisible(false)
    }

    fun recycle() {
        // Unsubscribing first stops a download that is still running from delivering a file to the
        // view after it has been recycled.
        pdfLoadSubscription?.let {
            if (!it.isUnsubscribed) {
                it.unsubscribe()
            }
        }
        pdfView.recycle()
    }

    /**
     * Overlay type is chosen by the first matching branch of the when, so branch order matters if
     * one SView type extends another. Unmatched views fall back to a text button with a clickable
     * binder. Each branch sets the overlay frame from the control's pdfFrame and then registers
     * the pair with addOverlay.
     */
    fun bind(sView: SView<SValue>, control: PdfControl): PdfOverlayBinder<*> {
        // The cast requires every PdfControl passed in to also be a Control; any other kind throws
        // ClassCastException.
        val controlId = (control as Control).controlId
        val binder = when {
            sView is STextInputView -> {
                TextInputPdfOverlay().let { overlay ->
                    overlay.inputType = sView.inputType
                    overlay.gravity = sView.gravity
                    overlay.setFrame(control.pdfFrame)
                    // Only the text-input binder has afterCreate called, and it runs before the
                    // overlay is registered.
                    TextPdfOverlayBinder(sView, overlay).also { binder ->
                        binder.afterCreate()
                        addOverlay(overlay, binder)
                    }
                }
            }
            sView is SBooleanInputView -> {
                CheckboxPdfOverlay().let { overlay ->
                    overlay.setFrame(control.pdfFrame)
                    SBooleanInputViewPdfOverlayBinder(sView, overlay).also { binder ->
                        addOverlay(overlay, binder)
                    }
                }
            }
            sView is SRadioInputView -> {
                RadioPdfOverlay().let { overlay ->
                    overlay.setFrame(control.pdfFrame)
                    SRadioInputViewPdfOverlayBinder(sView, overlay).also { binder ->
                        addOverlay(overlay, binder)
                    }
                }
            }
            sView is ImageIconInputView -> {
                ImagePdfOverlay().let { overlay ->
                    overlay.setFrame(control.pdfFrame)
                    // The binder is chosen from the value held at bind time. A file value gets an
                    // image-file binder; anything else, null included, only gets click handling.
                    if (sView.value is SFileValue) {
                        ImageFileOverlayBinder(sView as SView<SFileValue>, overlay).also { binder ->
                            addOverlay(overlay, binder)
                        }
                    } else {
                        ClickableOverlayBinder(sView, overlay).also { binder ->
                            addOverlay(overlay, binder)
                        }
                    }
                }
            }
            sView is SImageView -> {
                StaticImagePdfOverlay().let { overlay ->
                    overlay.setFrame(control.pdfFrame)
                    ImageOverlayBinder(sView, overlay).also { binder ->
                        addOverlay(overlay, binder)
                    }
                }
            }
            sView is SMultiChoiceView -> {
                DropdownPdfOverlay().let { overlay ->
                    overlay.setFrame(control.pdfFrame)
                    ClickableOverlayBinder(sView, overlay).also { binder ->
                        addOverlay(overlay, binder)
                    }
                }
            }
            sView is SSectionBreakerView -> {
                BreakerPdfOverlay().let { overlay ->
                    overlay.setFrame(control.pdfFrame)
                    BreakerOverlayBinder(sView, overlay).also { binder ->
                        addOverlay(overlay, binder)
                    }
                }
            }
            sView is SSimpleLabelView -> {
                TextPdfOverlay().let { overlay ->
                    overlay.setFrame(control.pdfFrame)
                    TextLabelOverlayBinder(sView, overlay).also { binder ->
                        addOverlay(overlay, binder)
                    }
                }
            }
            else -> {
                TextButtonPdfOverlay().let { overlay ->
                    overlay.setFrame(control.pdfFrame)
                    ClickableOverlayBinder(sView, overlay).also { binder ->
                        addOverlay(overlay, binder)
                    }
                }
            }
        }
        // The binder is stored whichever branch made it, so getBinder works for every control
        // bound through this method.
        binders[controlId] = binder
        return binder
    }

    /**
     * Returns null for any control id that has not been bound.
     */
    fun getBinder(controlId: String): PdfOverlayBinder<*>? {
        return binders[controlId]
    }

    companion object {
        private const val TAG = "NorranexPdfFormView"
    }
}
