/*
 * Wraps the activity's adapter property as a bound, mutable property reference: set replaces the
 * TorrentListAdapter, and name, owner and signature identify it to reflection.
 */
package com.calririx.torrenthunter.activities

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PerformSearchAdapterReference(activity: TorrentSearchActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as TorrentSearchActivity).adapter
    }

    override fun set(value: Any?) {
        (receiver as TorrentSearchActivity).adapter = value as TorrentSearchActivity.TorrentListAdapter
    }

    override val name: String
        get() = "adapter"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TorrentSearchActivity::class.java)
    }

    override fun getSignature(): String {
        // The dollar sign is escaped so it is not read as a string template.
        return "getAdapter()Lcom/calririx/torrenthunter/activities/TorrentSearchActivity\$TorrentListAdapter;"
    }
}
