/*
 * Picks the driver screen composable from the model's screen key. The trip-start callback goes
 * only to the home, trip start, active trip and connection screens, and the notifications callback
 * goes only to the profile screen.
 */
package com.taltetia.core

import androidx.compose.runtime.Composable

/**
 * The same model is passed to every screen except the privacy policy screen. "profile" and
 * "preferences" both show DriverProfile.
 */
@Composable
internal fun DriverScreenContent(
    model: TaltetiaModel,
    startTrip: (Int) -> Unit,
    onNotifications: () -> Unit,
) {
    // A key with no branch here falls back to DriverMore, so a new screen key needs its own branch
    // or it shows that screen.
    when (model.screen) {
        "home" -> DriverHome(model, startTrip)
        "trip_start" -> DriverTripStart(model, startTrip)
        "active_trip" -> ActiveTripScreen(model, startTrip)
        "finish_trip" -> DriverFinishTrip(model)
        "trip_summary" -> DriverTripSummary(model)
        "boarding" -> BoardingScreen(model)
        "delivery" -> DeliveryScreen(model)
        "delivery_success" -> DriverDeliverySuccess(model)
        "pending_records" -> DriverPendingRecords(model)
        "routes" -> RoutesScreen(model)
        "route_form" -> RouteForm(model)
        "company" -> CompanyScreen(model)
        "phone" -> DriverPhone(model)
        "team" -> DriverTeam(model)
        "history" -> DriverHistory(model)
        "plans" -> DriverPlans(model)
        "profile", "preferences" -> DriverProfile(model, onNotifications)
        "edit_profile" -> EditParentProfile(model)
        "password" -> DriverPassword(model)
        "privacy" -> DriverPrivacy(model)
        "privacy_policy" -> DriverPrivacyPolicy()
        "connection" -> DriverConnection(model, startTrip)
        "catalog" -> DriverCatalog(model)
        "notices" -> DriverNotices(model)
        "stops" -> StopsScreen(model)
        "trip_more" -> DriverTripMore(model)
        "students" -> StudentsScreen(model)
        "student_form" -> DriverStudentForm(model)
        "schools" -> DriverSchools(model)
        "school_form" -> SchoolForm(model)
        "occurrence" -> OccurrenceScreen(model)
        "vehicles" -> VehiclesScreen(model)
        "vehicle_form" -> VehicleForm(model)
        "invite_driver" -> InviteDriverScreen(model)
        else -> DriverMore(model)
    }
}
