/*
 * Shared palette of opaque Android colour ints built with Color.rgb from fixed RGB triples and
 * read by name.
 */
package cn.jalremex.tv

import android.graphics.Color

object TvColors {
    val cream = Color.rgb(255, 248, 239)
    val ink = Color.rgb(61, 38, 25)
    val muted = Color.rgb(133, 107, 86)
    val orange = Color.rgb(233, 118, 54)
    val peach = Color.rgb(255, 235, 213)
    val border = Color.rgb(235, 215, 193)
    val red = Color.rgb(163, 64, 45)
}
