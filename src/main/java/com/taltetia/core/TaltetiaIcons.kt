/*
 * Gathers the Material icons the app uses under the app's own names, plus a wrapper that draws an
 * icon in the app's blue by default. Screens refer to TaltetiaIcons members rather than to the
 * Material sets, so an icon can be changed for every screen in one place. Most names follow the
 * Material icon, but a few are renamed to fit how the app uses them.
 */
package com.taltetia.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Accessibility
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Business
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DirectionsBus
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mail
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Receipt
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

object TaltetiaIcons {
    val accessibility = Icons.Rounded.Accessibility
    val add = Icons.Rounded.Add
    /**
     * Back, chat, chevron and logout use AutoMirrored variants, which flip when the layout
     * direction is right to left.
     */
    val back = Icons.AutoMirrored.Rounded.ArrowBack
    val business = Icons.Rounded.Business
    val calendarMonth = Icons.Rounded.CalendarMonth
    val call = Icons.Rounded.Call
    /**
     * Named camera, drawn with PhotoCamera.
     */
    val camera = Icons.Rounded.PhotoCamera
    val chat = Icons.AutoMirrored.Rounded.Chat
    val check = Icons.Rounded.Check
    val chevronRight = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    val close = Icons.Rounded.Close
    /**
     * Named crown, drawn with WorkspacePremium.
     */
    val crown = Icons.Rounded.WorkspacePremium
    /**
     * Named database, drawn with Storage.
     */
    val database = Icons.Rounded.Storage
    val deleteOutline = Icons.Rounded.DeleteOutline
    val dropDown = Icons.Rounded.ArrowDropDown
    val directionsBus = Icons.Rounded.DirectionsBus
    val edit = Icons.Rounded.Edit
    val flag = Icons.Rounded.Flag
    val groups = Icons.Rounded.Groups
    val info = Icons.Rounded.Info
    val lock = Icons.Rounded.Lock
    val logout = Icons.AutoMirrored.Rounded.Logout
    val mail = Icons.Rounded.Mail
    val map = Icons.Rounded.Map
    val notifications = Icons.Rounded.Notifications
    val person = Icons.Rounded.Person
    /**
     * Named pin, drawn with LocationOn.
     */
    val pin = Icons.Rounded.LocationOn
    val receipt = Icons.Rounded.Receipt
    val refresh = Icons.Rounded.Refresh
    val schedule = Icons.Rounded.Schedule
    val school = Icons.Rounded.School
    val search = Icons.Rounded.Search
    val share = Icons.Rounded.Share
    val shield = Icons.Rounded.Shield
    val visibility = Icons.Rounded.Visibility
    val visibilityOff = Icons.Rounded.VisibilityOff
}

/**
 * Reorders Material's Icon parameters so tint can default to blue and come before the modifier. A
 * null contentDescription marks the icon as decorative to accessibility services.
 */
@Composable
fun TaltetiaIcon(icon: ImageVector, contentDescription: String?, tint: Color = blue, modifier: Modifier = Modifier) =
    Icon(icon, contentDescription, modifier, tint)
