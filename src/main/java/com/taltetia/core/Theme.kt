/*
 * Shared colour constants, composition locals that screens read to switch design or state, and a
 * Material 3 type scale in one font. Every local defaults to false, so a composable with no
 * provider above it sees the off state. driverTypography starts from the stock Typography() and
 * swaps only the font family, so sizes, weights and line heights stay at the Material defaults.
 */
package com.taltetia.core

import androidx.compose.material3.Typography
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

val muted = Color(0xFF667085)
val line = Color(0xFFE4E7EC)
val primary = Color(0xFF2F5BEA)
val navy = Color(0xFF14213D)
val yellow = Color(0xFFFFC533)
val blue = Color(0xFF355CFA)
val bluePrimary = Color(0xFF1D4ED8)
val green = Color(0xFF16894E)
val pink = Color(0xFFD6336C)
val softBlue = Color(0xFFEAF0FF)
val softYellow = Color(0xFFFFF6DA)
val softGreen = Color(0xFFE3F5EA)
val driverInk = Color(0xFF101828)
/**
 * internal keeps these two colours visible only inside this module, unlike the public colours
 * above.
 */
internal val amberInk = Color(0xFF9A6700)
internal val dangerRed = Color(0xFFC62828)

/**
 * compositionLocalOf tracks its readers, so a new provided value recomposes only the composables
 * that read it, which suits a flag that flips often.
 */
val LocalBusy = compositionLocalOf { false }
/**
 * staticCompositionLocalOf does not track readers: a new provided value recomposes everything
 * under the provider.
 */
val LocalParentDesign = staticCompositionLocalOf { false }
val LocalDriverDesign = staticCompositionLocalOf { false }
// True while the app bar above the screen already shows the screen's title.
val LocalScreenHeading = compositionLocalOf { false }

/**
 * Builds a new FontFamily and Typography on every call.
 */
fun driverTypography(): Typography {
    val nunito = FontFamily(Font(R.font.nunito))
    return Typography().run {
        // The arguments are positional and follow Typography's constructor order, display to
        // label; reordering them would put a style in the wrong slot.
        Typography(
            displayLarge.copy(fontFamily = nunito), displayMedium.copy(fontFamily = nunito), displaySmall.copy(fontFamily = nunito),
            headlineLarge.copy(fontFamily = nunito), headlineMedium.copy(fontFamily = nunito), headlineSmall.copy(fontFamily = nunito),
            titleLarge.copy(fontFamily = nunito), titleMedium.copy(fontFamily = nunito), titleSmall.copy(fontFamily = nunito),
            bodyLarge.copy(fontFamily = nunito), bodyMedium.copy(fontFamily = nunito), bodySmall.copy(fontFamily = nunito),
            labelLarge.copy(fontFamily = nunito), labelMedium.copy(fontFamily = nunito), labelSmall.copy(fontFamily = nunito),
        )
    }
}
