/*
 * Runs the Compose UI for both roles. TaltetiaActivity builds one TaltetiaModel with the parent
 * flag off, and ParentActivity turns that flag on. TaltetiaApp keeps the sign-in screen, the trip
 * waiting for consent and the GPS dialog state. While signed in and started, it reloads the model
 * in a loop and posts Android notifications for notice ids newer than the stored baseline. It
 * applies text-size and contrast preferences, then hands drawing to TaltetiaAppContent. A trip
 * starts in this order: dialog, permission request, save_profile with location consent,
 * start_trip, then the foreground TrackingService.
 */
package com.taltetia.core

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.taltetia.platform.json
import com.taltetia.platform.list
import com.taltetia.platform.obj
import com.taltetia.platform.str
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

/** The driver app's start (the manifest's launcher); [ParentActivity] starts the parent role. */
open class TaltetiaActivity : ComponentActivity() {
    /**
     * This flag is read only when model is first touched in onCreate, after construction has
     * finished, so ParentActivity's override to true is the value the model receives.
     */
    protected open val parent = false
    /**
     * Lazy, so each activity instance builds the model once, bound to the application context
     * rather than the activity.
     */
    val model by lazy { TaltetiaModel(applicationContext, parent) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TaltetiaApp(model) }
    }
}

class ParentActivity : TaltetiaActivity() { override val parent = true }

@Composable
fun TaltetiaApp(model: TaltetiaModel) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // The welcome screen shows until the store holds a non-blank welcome_seen value.
    // rememberSaveable keeps the choice across recreation.
    var authScreen by rememberSaveable { mutableStateOf(if (model.store["welcome_seen"].isBlank()) "welcome" else "login") }
    // Saveable so that a permission result that arrives after the activity is recreated still
    // knows which trip to start; 0 means none was chosen.
    var pendingTrip by rememberSaveable { mutableIntStateOf(0) }
    var gpsDialog by remember { mutableStateOf(false) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val precise = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val approximate = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // The request counts as granted if either location grant is in the result, or coarse
        // location was already held. For example, a user who allows only approximate location
        // still starts the trip. The outcome for notifications in the same request is ignored
        // here.
        val accuracyGranted = precise || approximate || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (accuracyGranted) launchTrip(model, context, pendingTrip)
        else model.message("Autorize a localização do motorista para iniciar o compartilhamento.")
    }
    val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        model.message(if (granted) "Notificações permitidas neste celular." else "Você pode permitir notificações nas configurações do Android.")
    }
    fun askNotifications() {
        // Below Android 13 there is no runtime notification permission to ask for, so only a
        // message is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        else model.message("Notificações disponíveis neste Android.")
    }
    // Remembers the trip and asks for GPS consent before starting it.
    fun startTrip(id: Int) {
        // Saved before the dialog opens because the permission callback reads pendingTrip, not the
        // argument.
        pendingTrip = id
        gpsDialog = true
    }
    // Keyed on the token, so a sign-in, sign-out or account change cancels the old loop and starts
    // this effect again.
    LaunchedEffect(model.token) {
        // Any sign-in (a new account's too) leaves the login as the screen that a sign-out shows.
        if (model.token.isNotBlank()) authScreen = "login"
        // repeatOnLifecycle suspends here and runs the loop only while the screen is at least
        // STARTED. It cancels the loop in the background and restarts it on return. The delay is
        // asked of the model on each pass, so it can change between loads.
        if (model.token.isNotBlank()) lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                delay(model.liveRefreshDelayMillis())
                // Failures are swallowed so that one failed reload does not end polling.
                runCatching { model.load() }
            }
        }
    }
    // Runs after every new snapshot to post notices and apply the location-consent preference.
    LaunchedEffect(model.snapshot) {
        val records = list(model.snapshot, "notifications")
        // newest is the highest notification id, or 0 when the list is empty or missing.
        val newest = records.maxOfOrNull { it.optInt("id") } ?: 0
        // A null value means no baseline was stored yet. That first pass posts nothing and only
        // records the baseline below, so old notices are not replayed.
        val previous = model.store["last_notice"].toIntOrNull()
        // Posting needs three things: ids grew past the baseline; the user is a parent, or a
        // driver whose trip_alerts preference is not false (default true); and, on Android 13+,
        // the notification permission.
        if (previous != null && newest > previous &&
            (model.isParent || obj(obj(model.snapshot, "user"), "preferences").optBoolean("trip_alerts", true)) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists with the same id is a no-op on Android, so
            // calling this on each pass is harmless.
            manager.createNotificationChannel(NotificationChannel("events", "Avisos de transporte", NotificationManager.IMPORTANCE_DEFAULT))
            // Parents also pass each record through parentNotificationEnabled. Only the first five
            // matching records in list order are posted. The Android id is the record id plus
            // 1000, so posting the same record again replaces its notification instead of adding
            // one.
            records.filter { it.optInt("id") > previous && (!model.isParent || parentNotificationEnabled(it, obj(obj(model.snapshot, "user"), "preferences"))) }.take(5).forEach { note ->
                manager.notify(note.optInt("id") + 1000, NotificationCompat.Builder(context, "events").setSmallIcon(if (model.isParent) R.drawable.ic_taltetia_notification else R.drawable.ic_bus).setContentTitle(str(note, "title")).setContentText(str(note, "body")).setStyle(NotificationCompat.BigTextStyle().bigText(str(note, "body"))).setAutoCancel(true).build())
            }
        }
        // The baseline moves to the newest id on each signed-in pass, even when nothing was
        // posted, for example because of the permission or the preferences.
        if (model.token.isNotBlank()) model.store.put("last_notice", newest.toString())
        // Tracking stops only when location_consent is present and false; a missing key leaves
        // tracking running.
        if (obj(obj(model.snapshot, "user"), "preferences").has("location_consent") && !obj(obj(model.snapshot, "user"), "preferences").optBoolean("location_consent")) model.stopTracking()
    }
    // When signed out, every screen but login steps back to login.
    val authBack = model.token.isBlank() && authScreen != "login"
    // When neither case holds (login while signed out, or home while signed in), back is not
    // intercepted and Android's default back handling applies.
    BackHandler(enabled = authBack || (model.token.isNotBlank() && model.screen != "home")) {
        if (model.token.isBlank()) authScreen = "login" else back(model)
    }
    val baseDensity = LocalDensity.current
    val prefs = obj(obj(model.snapshot, "user"), "preferences")
    // large_text raises the font scale to at least 1.2 and keeps a larger system value: 1.0
    // becomes 1.2, and 1.3 stays 1.3. Layout density is unchanged.
    val density = Density(baseDensity.density, if (prefs.optBoolean("large_text")) maxOf(1.2f, baseDensity.fontScale) else baseDensity.fontScale)
    CompositionLocalProvider(
        LocalBusy provides model.busy,
        LocalDensity provides density,
        LocalParentDesign provides model.isParent,
        LocalDriverDesign provides !model.isParent,
        LocalScreenHeading provides (model.token.isNotBlank() && model.screen != "home"),
    ) {
        // High contrast wins over the role. Otherwise drivers get driverInk text on background and
        // surface plus driverTypography, and parents keep the current theme.
        MaterialTheme(colorScheme = if (prefs.optBoolean("high_contrast")) lightColorScheme(primary = Color(0xFF003A9B), background = Color.White, onBackground = Color.Black, surface = Color.White, onSurface = Color.Black) else if (!model.isParent) MaterialTheme.colorScheme.copy(onBackground = driverInk, onSurface = driverInk) else MaterialTheme.colorScheme, typography = if (model.isParent) MaterialTheme.typography else driverTypography()) {
            // The bar shows in exactly the cases where LocalScreenHeading is true, so the two stay
            // in step.
            Scaffold(topBar = { if (model.token.isNotBlank() && model.screen != "home") ScreenBar(model) }) { padding ->
                TaltetiaAppContent(model, authScreen, { authScreen = it }, ::startTrip, ::askNotifications).Content(padding)
            }
        }
    }
    if (gpsDialog) {
        // Confirming requests both location permissions, plus notifications on Android 13+, in one
        // system prompt. Dismissing or cancelling leaves pendingTrip set but starts nothing.
        AlertDialog(
            onDismissRequest = { gpsDialog = false },
            confirmButton = { TextButton(onClick = { gpsDialog = false; permissions.launch(buildList { add(Manifest.permission.ACCESS_FINE_LOCATION); add(Manifest.permission.ACCESS_COARSE_LOCATION); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS) }.toTypedArray()) }) { Text("Autorizar e iniciar viagem") } },
            dismissButton = { TextButton(onClick = { gpsDialog = false }) { Text("Cancelar") } },
            title = { Text("Enviar a posição para as famílias?") },
            text = { Text("Enquanto a viagem estiver em andamento, o Taltetia usa o GPS do motorista para mostrar a posição a cada 5 segundos aos responsáveis ligados às crianças da rota, mesmo com a tela apagada.") },
        )
    }
}

/**
 * Location consent is saved before the trip starts. The name and phone from the snapshot are sent
 * again with the profile save.
 */
private fun launchTrip(model: TaltetiaModel, context: Context, id: Int) {
    val userRecord = obj(model.snapshot, "user")
    // The start_trip request is issued from the block given to this action, so it follows the
    // consent save rather than running beside it.
    model.action("save_profile", json("name" to str(userRecord, "name"), "phone" to str(userRecord, "phone"), "preferences" to json("location_consent" to true))) { launchTripAfterConsent(model, context, id) }
}

private fun launchTripAfterConsent(model: TaltetiaModel, context: Context, id: Int) {
    model.action("start_trip", json("trip_id" to id)) {
        // The trip id is also put in the store under active_trip, beside the in-memory selection.
        model.selectedTripId = id; model.screen = "active_trip"; model.store.put("active_trip", id.toString())
        // If Android refuses to start the foreground service, the trip still counts as started.
        // The user is told to resume sharing rather than having the error crash the app.
        runCatching {
            ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java).putExtra("trip_id", id))
        }.onFailure { model.message("A viagem iniciou, mas o GPS não pôde ser ativado. Verifique as permissões e toque em Retomar compartilhamento.") }
    }
}

/**
 * Screen keys missing here, such as home, get an empty title through orEmpty in ScreenBar.
 */
private val screenTitles = mapOf("team" to "Equipe", "delivery" to "Entrega", "boarding" to "Embarque", "absences" to "Ausências", "absence" to "Nova ausência",
    "schools" to "Escolas", "catalog" to "Cadastros", "invite_driver" to "Cadastrar motorista", "pending_records" to "Registros pendentes",
    "connection" to "Conexão e GPS", "finish_trip" to "Finalizar viagem", "trip_start" to "Iniciar viagem", "receiver_form" to "Pessoa autorizada",
    "receivers" to "Pessoas autorizadas", "vehicle_form" to "Veículo", "school_form" to "Escola", "route_form" to "Rota", "trip_summary" to "Resumo da viagem",
    "student_details" to "Aluno", "student_form" to "Aluno", "invoice_details" to "Fatura", "preferences" to "Preferências", "password" to "Alterar senha",
    "phone" to "Verificar telefone", "email_verification" to "Verificar e-mail", "privacy" to "Privacidade e dados", "privacy_policy" to "Política de privacidade",
    "edit_profile" to "Editar perfil", "driver_more" to "Mais", "trip_more" to "Opções da viagem", "stops" to "Paradas", "occurrence" to "Ocorrência",
    "delivery_code" to "Código de entrega", "delivery_success" to "Entrega registrada", "children" to "Meus filhos", "profile" to "Perfil",
    "notices" to "Notificações", "plans" to "Plano e faturas", "tracking" to "Acompanhar viagem", "history" to "Histórico", "vehicles" to "Veículos",
    "company" to "Transportador", "students" to "Alunos", "routes" to "Rotas", "active_trip" to "Viagem em andamento")

// The bar of every signed-in screen but home: its title and a back arrow that goes where back() says.
@Composable
private fun ScreenBar(model: TaltetiaModel) = Row(Modifier.fillMaxWidth().statusBarsPadding().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
    IconButton({ back(model) }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Voltar") }
    Text(screenTitles[model.screen].orEmpty(), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Maps each screen to its logical parent rather than keeping a history stack. Trip-related screens
 * go to active_trip while the current trip's status is in_progress, and to driver_more otherwise.
 * delivery_code goes to student_details when editId is positive, and to tracking otherwise.
 * student_form depends on the role. Any other key, including home itself, goes to home.
 */
private fun back(model: TaltetiaModel) {
    model.screen = when (model.screen) {
        "team" -> "company"
        "delivery", "boarding" -> "stops"
        "absences" -> "children"
        "schools" -> "catalog"
        "catalog" -> "home"
        "invite_driver" -> "team"
        "pending_records", "connection" -> if (str(model.currentTrip, "status") == "in_progress") "active_trip" else "driver_more"
        "finish_trip" -> if (str(model.currentTrip, "status") == "in_progress") "active_trip" else "driver_more"
        "trip_start" -> "home"
        "receiver_form" -> "receivers"
        "receivers" -> "children"
        "vehicle_form" -> "vehicles"
        "school_form" -> "schools"
        "route_form" -> "routes"
        "trip_summary" -> "history"
        "student_details" -> "children"
        "invoice_details" -> "plans"
        "preferences" -> "profile"
        "password" -> "profile"
        "phone", "email_verification" -> "profile"
        "privacy" -> "profile"
        "privacy_policy" -> "privacy"
        "edit_profile" -> "profile"
        "driver_more" -> "home"
        "trip_more" -> if (str(model.currentTrip, "status") == "in_progress") "active_trip" else "driver_more"
        "stops", "occurrence" -> "active_trip"
        "delivery_code" -> if (model.editId > 0) "student_details" else "tracking"
        "delivery_success" -> "stops"
        "student_form" -> if (model.isParent) "children" else "students"
        else -> "home"
    }
}
