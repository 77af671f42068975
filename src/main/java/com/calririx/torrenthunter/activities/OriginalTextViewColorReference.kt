/*
 * Wraps the activity's originalTextViewColor property as a bound, mutable property reference. The
 * stored ColorStateList can be read or replaced on that one activity, and reflection identifies it
 * through its name, owner class and getter signature.
 */
package com.calririx.torrenthunter.activities

import android.content.res.ColorStateList
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class OriginalTextViewColorReference(activity: TorrentSearchActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as TorrentSearchActivity).originalTextViewColor
    }

    /**
     * Null or any other type fails this cast.
     */
    override fun set(value: Any?) {
        (receiver as TorrentSearchActivity).originalTextViewColor = value as ColorStateList
    }

    override val name: String
        get() = "originalTextViewColor"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TorrentSearchActivity::class.java)
    }

    override fun getSignature(): String {
        return "getOriginalTextViewColor()Landroid/content/res/ColorStateList;"
    }
}
