/*
 * Supplies a new, empty mutable set of query strings on each call.
 */
package com.calririx.torrenthunter.activities

private object TorrentSearchManagerActivityUnscheduledQueries : () -> Set<String> {

    override fun invoke() = mutableSetOf<String>()
}
