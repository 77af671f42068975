/*
 * Wraps the activity's unreachableTrackerInfoSnackbar property as a bound, mutable property
 * reference. Get and set read or replace that Snackbar on the activity, and name, owner and
 * signature describe it to Kotlin reflection.
 */
package com.calririx.torrenthunter.activities

import com.google.android.material.snackbar.Snackbar
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PerformSearchSnackbarReference(activity: TorrentSearchActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as TorrentSearchActivity).unreachableTrackerInfoSnackbar
    }

    /**
     * Accepts only a non-null Snackbar; any other value fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as TorrentSearchActivity).unreachableTrackerInfoSnackbar = value as Snackbar
    }

    override val name: String
        get() = "unreachableTrackerInfoSnackbar"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TorrentSearchActivity::class.java)
    }

    override fun getSignature(): String {
        return "getUnreachableTrackerInfoSnackbar()Lcom/google/android/material/snackbar/Snackbar;"
    }
}
