/*
 * Returns a new PrettyTime formatter fixed to the US locale on each call.
 */
package com.calririx.torrenthunter.activities

import java.util.Locale
import org.ocpsoft.prettytime.PrettyTime

internal object PrettyTimeFactory : Function0<PrettyTime> {

    override fun invoke(): PrettyTime = PrettyTime(Locale.US)

}
