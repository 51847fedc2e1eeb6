package com.taltetia.core

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.taltetia.platform.json
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Foreground service started with the extra "trip_id": while that trip is in progress it sends the latest position
 * from the platform's LocationManager every 5 seconds. It stops itself when the server says the trip is no longer in
 * progress (or refuses the position with a 4xx), when no one is signed in, and on stopService.
 */
class TrackingService : Service() {
    @Volatile private var tripId = 0
    @Volatile private var last: Location? = null
    private var worker: HandlerThread? = null
    @Volatile private var handler: Handler? = null
    private val ticker = object : Runnable { override fun run() { tick(); handler?.postDelayed(this, 5_000) } }
    private val listener = LocationListener { last = it }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences("taltetia", Context.MODE_PRIVATE)
        tripId = intent?.getIntExtra("trip_id", 0)?.takeIf { it > 0 } ?: prefs.getString("active_trip", null)?.toIntOrNull() ?: 0
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("tracking", "Viagem em andamento", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, "tracking").setSmallIcon(R.drawable.ic_bus).setContentTitle("Viagem em andamento")
            .setContentText("Compartilhando a localização do veículo com as famílias a cada 5 segundos.").setOngoing(true).build()
        // Foreground first: a service started with startForegroundService must call it even when it stops at once.
        ServiceCompat.startForeground(this, 7, notification, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        if (tripId == 0) { stopSelf(); return START_NOT_STICKY }
        listen()
        if (handler == null) Handler(HandlerThread("taltetia-tracking").also { it.start(); worker = it }.looper).also { handler = it }.post(ticker)
        return START_REDELIVER_INTENT
    }

    @SuppressLint("MissingPermission")
    private fun listen() {
        val manager = getSystemService(LocationManager::class.java) ?: return
        manager.removeUpdates(listener)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }.forEach { provider ->
            try {
                manager.requestLocationUpdates(provider, 1_000L, 0f, listener, Looper.getMainLooper())
                manager.getLastKnownLocation(provider)?.let { known -> if (last.let { it == null || known.time > it.time }) last = known }
            } catch (_: SecurityException) {}
        }
    }

    private fun tick() {
        val location = last ?: return
        val token = getSharedPreferences("taltetia", Context.MODE_PRIVATE).getString("token", "").orEmpty()
        if (token.isBlank()) { stopSelf(); return }
        try {
            val result = TaltetiaModel.send("/actions/send_location", positionBody(tripId, location), token)
            if (result.optString("status", "in_progress") != "in_progress") stopSelf()
        } catch (refused: ApiError) {
            if (refused.code in 400..499) stopSelf()
        } catch (_: Exception) {
            // No connection or a server failure: the next tick tries again with the newest position.
        }
    }

    override fun onDestroy() {
        handler?.removeCallbacksAndMessages(null); handler = null; worker?.quitSafely(); worker = null
        getSystemService(LocationManager::class.java)?.removeUpdates(listener)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        /** The send_location data; accuracy, speed (km/h) and heading only when the reading has them. */
        fun positionBody(tripId: Int, location: Location): JSONObject = json(
            "trip_id" to tripId, "latitude" to location.latitude, "longitude" to location.longitude,
            "captured_at" to OffsetDateTime.ofInstant(Instant.ofEpochMilli(location.time.takeIf { it > 0 } ?: System.currentTimeMillis()), ZoneId.systemDefault()).toString(),
        ).apply {
            if (location.hasAccuracy()) put("accuracy_meters", location.accuracy.toDouble())
            if (location.hasSpeed()) put("speed_kmh", location.speed * 3.6)
            if (location.hasBearing()) put("heading_degrees", location.bearing.toDouble())
        }
    }
}
