/*
 * Wraps the activity's searchView property as a bound, mutable property reference. Callers can
 * read or replace the AppCompat SearchView on that activity, while reflection sees its name, owner
 * class and getter descriptor.
 */
package com.calririx.torrenthunter.activities

import androidx.appcompat.widget.SearchView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PerformSearchSearchViewReference(activity: TorrentSearchActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as TorrentSearchActivity).searchView
    }

    /**
     * The cast rejects null and any value that is not a SearchView.
     */
    override fun set(value: Any?) {
        (receiver as TorrentSearchActivity).searchView = value as SearchView
    }

    override val name: String
        get() = "searchView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TorrentSearchActivity::class.java)
    }

    override fun getSignature(): String {
        return "getSearchView()Landroidx/appcompat/widget/SearchView;"
    }
}
