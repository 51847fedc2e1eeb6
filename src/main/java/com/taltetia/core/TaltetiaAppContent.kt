/*
 * Lays out the app's single top-level screen as a column holding an optional progress bar, a
 * notice banner, an offline strip and a content area below them. The content area chooses what to
 * draw from the shared model. With a blank token it shows the auth flow picked by the authScreen
 * string. With a token it shows either the driver's content or the parent screen named by
 * model.screen. Auth navigation goes back out through setAuthScreen, while the trip-start and
 * notification callbacks are handed down unchanged to the screens that use them.
 */
package com.taltetia.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.str

/**
 * The auth screen's state, the trip start (GPS consent first) and the notification request stay in TaltetiaApp.
 */
class TaltetiaAppContent(
    private val model: TaltetiaModel,
    private val authScreen: String,
    private val setAuthScreen: (String) -> Unit,
    private val startTrip: (Int) -> Unit,
    private val onNotifications: () -> Unit,
) {
/**
 * Takes the padding supplied by the caller and applies it to the whole column, so the banners and
 * content sit inside it.
 */
@Composable
fun Content(padding: PaddingValues) {
    // The caller's padding is applied after fillMaxSize, and imePadding follows it, so the column
    // shrinks when the on-screen keyboard is shown instead of being covered by it.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The bar is drawn only while model.busy is set and sits above every other element.
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The banner appears only for a non-blank notice; it is soft yellow when offline and soft
        // blue otherwise.
        if (model.notice.isNotBlank()) Surface(color = if (model.offline) softYellow else softBlue) {
            noticeContent(model)
        }
        // The strip needs both offline and a non-blank token, so logged-out users never see it;
        // its time comes from server_time in the snapshot, formatted by timeLabel.
        if (model.offline && model.token.isNotBlank()) Text(
            "Sem conexão • última atualização ${timeLabel(str(model.snapshot, "server_time"))}",
            Modifier.fillMaxWidth().background(softYellow).padding(10.dp),
            color = muted,
            fontSize = 10.sp
        )
        // weight(1f) gives this box whatever height is left after the bar and banners, so the
        // screen content shrinks as they appear.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (model.token.isBlank()) {
                // Any authScreen value other than forgot, register or welcome, such as login,
                // falls through to LoginScreen.
                when (authScreen) {
                    "forgot" -> RecoveryScreen(model) { setAuthScreen("login") }
                    "register" -> RegisterScreen(model) { setAuthScreen("login") }
                    "welcome" -> if (model.isParent) ParentWelcome {
                        // Both welcome variants store welcome_seen as true before switching to
                        // login.
                        model.store.put("welcome_seen", "true"); setAuthScreen("login")
                    } else DriverWelcome {
                        model.store.put("welcome_seen", "true"); setAuthScreen("login")
                    }

                    else -> LoginScreen(
                        model,
                        { setAuthScreen("register") },
                        { setAuthScreen("forgot") })
                }
            }
            // Keyed by screen and edited item so each one gets its own composition state
            else if (!model.isParent) key(model.screen, model.editId) {
                // Drivers get all their logged-in screens from DriverScreenContent, which also
                // receives the trip-start and notification callbacks.
                DriverScreenContent(
                    model,
                    startTrip,
                    onNotifications
                )
            }
            else key(model.screen, model.editId) {
                // This branch is reached only when isParent is true, so both home and any
                // unmatched screen name render ParentHome.
                when (model.screen) {
                    "home" -> if (model.isParent) ParentHome(model) else DriverHome(
                        model,
                        startTrip
                    )
                    "children" -> ChildrenScreen(model)
                    "student_details" -> ParentStudentDetails(model)
                    "student_form" -> StudentForm(model)
                    "profile" -> ProfileScreen(model, onNotifications)
                    "notices" -> DriverNotices(model)
                    "edit_profile" -> EditParentProfile(model)
                    "password" -> DriverPassword(model)
                    "invoice_details" -> ParentInvoice(model)
                    "email_verification" -> ParentEmailVerification(model)
                    "invite_driver" -> InviteDriverScreen(model)
                    "plans" -> PlansScreen(model)
                    "absences" -> ParentScheduledAbsences(model)
                    "absence" -> AbsenceScreen(model)
                    "occurrence" -> OccurrenceScreen(model)
                    "receivers" -> ReceiversScreen(model)
                    "receiver_form" -> ParentReceiverEditor(model)
                    "delivery" -> DeliveryScreen(model)
                    "delivery_code" -> DeliveryCodeScreen(model)
                    "preferences" -> PreferencesScreen(model)
                    "privacy" -> DriverPrivacy(model)
                    "privacy_policy" -> DriverPrivacyPolicy()
                    "boarding" -> BoardingScreen(model)
                    "tracking" -> TrackingScreen(model)
                    "history" -> HistoryScreen(model)
                    "vehicles" -> VehiclesScreen(model)
                    "company" -> CompanyScreen(model)
                    "vehicle_form" -> VehicleForm(model)
                    "students" -> StudentsScreen(model)
                    "routes" -> RoutesScreen(model)
                    "route_form" -> RouteForm(model)
                    "active_trip" -> ActiveTripScreen(model, startTrip)
                    "phone" -> DriverPhone(model)
                    "stops" -> StopsScreen(model)
                    "school_form" -> SchoolForm(model)
                    else -> if (model.isParent) ParentHome(model) else DriverHome(
                        model,
                        startTrip
                    )
                }
            }
        }

    }
}
}
