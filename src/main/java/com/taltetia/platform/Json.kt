package com.taltetia.platform

import org.json.JSONArray
import org.json.JSONObject

/** Builds an object; a null value is kept as JSON null, a collection becomes an array. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    pairs.forEach { (key, value) -> put(key, if (value is Collection<*>) JSONArray(value) else value ?: JSONObject.NULL) }
}

/** The value as text; [default] when the key is missing or null. */
fun str(o: JSONObject?, key: String, default: String = ""): String = if (o == null || o.isNull(key)) default else o.optString(key, default)

/** The nested object, or an empty one. */
fun obj(o: JSONObject?, key: String): JSONObject = o?.optJSONObject(key) ?: JSONObject()

/** The objects of the nested array, or an empty list. */
fun list(o: JSONObject?, key: String): List<JSONObject> = o?.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

@JvmName("strAt") fun JSONObject?.str(key: String, default: String = ""): String = str(this, key, default)

@JvmName("objAt") fun JSONObject?.obj(key: String): JSONObject = obj(this, key)

@JvmName("listAt") fun JSONObject?.list(key: String): List<JSONObject> = list(this, key)
