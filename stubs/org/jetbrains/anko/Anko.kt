/*
 * Stand-in for the few org.jetbrains.anko members this app calls (the library is no longer served
 * by any registry): alert dialogs built on AppCompat's AlertDialog, and long toasts.
 */
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

/**
 * Only the two button setters and `show` are kept, whereas Anko's `AlertBuilder` also offers
 * members such as title, message and items setters.
 */
interface AlertBuilder<out D : DialogInterface> {
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

private class AppCompatAlertBuilder(context: Context) : AlertBuilder<DialogInterface> {
    val builder = AlertDialog.Builder(context)

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): DialogInterface = builder.show()
}

fun Context.alert(
    message: Int,
    title: Int? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = alert(getString(message), title?.let { getString(it) }, init)

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = AppCompatAlertBuilder(this).apply {
    builder.setMessage(message)
    title?.let { builder.setTitle(it) }
    init?.invoke(this)
}

fun Context.longToast(message: Int): Toast =
    Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
