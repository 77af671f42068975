/*
 * Exposes the query String of the given TorrentSearchActivity through a bound, mutable property
 * reference whose getter, setter and reflective metadata all point at that one property.
 */
package com.calririx.torrenthunter.activities

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PerformSearchQueryReference(activity: TorrentSearchActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as TorrentSearchActivity).query
    }

    /**
     * Throws unless value is a non-null String.
     */
    override fun set(value: Any?) {
        (receiver as TorrentSearchActivity).query = value as String
    }

    override val name: String
        get() = "query"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(TorrentSearchActivity::class.java)
    }

    override fun getSignature(): String {
        return "getQuery()Ljava/lang/String;"
    }
}
