package com.taltetia.core

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

data class AddressLocation(val label: String, val latitude: Double, val longitude: Double)

// Address search through the platform's Geocoder (under Robolectric, its shadow).
object AddressLookup {
    suspend fun search(context: Context, address: String): List<AddressLocation> = withTimeout(10_000) {
        withContext(Dispatchers.IO) {
            val geocoder = Geocoder(context, Locale.forLanguageTag("pt-BR"))
            val found: List<Address> = if (Build.VERSION.SDK_INT >= 33) suspendCancellableCoroutine { done ->
                geocoder.getFromLocationName(address, 5, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) = done.resume(addresses)
                    override fun onError(message: String?) = done.resumeWithException(IOException(message ?: "Geocoder indisponível"))
                })
            } else {
                // The blocking call runs apart, so the timeout fires even while the Geocoder still waits.
                @Suppress("DEPRECATION") CoroutineScope(Dispatchers.IO).async { geocoder.getFromLocationName(address, 5).orEmpty() }.await()
            }
            found.filter { it.hasLatitude() && it.hasLongitude() }
                .map { AddressLocation(it.getAddressLine(0) ?: it.featureName ?: address, it.latitude, it.longitude) }
        }
    }
}
