/*
 * Supplies a new PrettyTime formatter fixed to the US locale on every call.
 */
package com.calririx.torrenthunter.activities

import java.util.Locale
import org.ocpsoft.prettytime.PrettyTime

internal object PrettyTimeProvider : () -> PrettyTime {
    override fun invoke(): PrettyTime {
        return PrettyTime(Locale.US)
    }
}
