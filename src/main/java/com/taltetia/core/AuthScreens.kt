/*
 * Picks the parent or driver variant of the login and registration screens from model.isParent,
 * and draws a small bus picture on a canvas. Both screen functions pass their callbacks straight
 * through to the chosen variant.
 */
package com.taltetia.core

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(model: TaltetiaModel, onRegister: () -> Unit, onForgot: () -> Unit) {
    // A true isParent shows ParentLogin and anything else shows DriverLogin, so a driver login is
    // the default.
    if (model.isParent) ParentLogin(model, onRegister, onForgot) else DriverLogin(model, onRegister, onForgot)
}

@Composable
fun BusIllustration() {
    // The canvas is full width and 110dp tall, and every shape scales from w and h.
    Canvas(Modifier.fillMaxWidth().height(110.dp).background(Color(0xFFFFFBEC), RoundedCornerShape(15.dp))) {
        val w = size.width
        val h = size.height
        drawCircle(Color(0xFFFFF0BC), radius = h * 0.7f, center = Offset(w * 0.85f, h * 0.7f))
        drawRect(Color(0xFFDFEEDC), topLeft = Offset(0f, h * 0.8f), size = Size(w, h * 0.2f))
        drawRoundRect(yellow, topLeft = Offset(w * 0.25f, h * 0.3f), size = Size(w * 0.5f, h * 0.5f), cornerRadius = CornerRadius(12f))
        // Window i starts at 0.29w plus i times 0.105w, so window 3 starts at 0.605w and ends at
        // 0.68w, inside the body's right edge at 0.75w.
        repeat(4) { i -> drawRoundRect(navy, topLeft = Offset(w * (0.29f + i * 0.105f), h * 0.38f), size = Size(w * 0.075f, h * 0.2f), cornerRadius = CornerRadius(5f)) }
        // The wheel centres sit at 0.8h, which is the body's bottom edge (0.3h plus 0.5h) and the
        // top of the ground strip.
        drawCircle(navy, radius = h * 0.105f, center = Offset(w * 0.35f, h * 0.8f))
        drawCircle(navy, radius = h * 0.105f, center = Offset(w * 0.65f, h * 0.8f))
    }
}

@Composable
fun RegisterScreen(model: TaltetiaModel, onBack: () -> Unit) {
    // This uses the same flag as LoginScreen, so registration matches the login variant shown.
    if (model.isParent) ParentRegistration(model, onBack) else DriverRegistration(model, onBack)
}
