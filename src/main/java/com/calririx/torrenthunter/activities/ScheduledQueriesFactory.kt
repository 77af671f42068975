/*
 * Returns a new, empty, insertion-ordered set of query strings on each call.
 */
package com.calririx.torrenthunter.activities

import java.util.LinkedHashSet

internal object ScheduledQueriesFactory : Function0<MutableSet<String>> {
    override fun invoke(): LinkedHashSet<String> = LinkedHashSet()
}
