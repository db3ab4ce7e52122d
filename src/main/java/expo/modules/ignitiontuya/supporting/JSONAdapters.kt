/*
 * Recursively converts org.json objects and arrays into Kotlin maps and lists, turning
 * JSONObject.NULL into null; for example {"a":[1,{"b":null}]} becomes a map of "a" to a list
 * holding 1 and a map of "b" to null.
 */
package expo.modules.ignitiontuya.supporting

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any?> {
  val map = mutableMapOf<String, Any?>()
  this.keys().forEach { key ->
    val v = this[key]
    map[key] = when (v) {
      is JSONArray -> v.toList()
      is JSONObject -> v.toMap()
      JSONObject.NULL -> null
      else -> v
    }
  }
  return map
}

fun JSONArray.toList(): List<Any?> {
  val list = mutableListOf<Any?>()
  for (i in 0 until this.length()) {
    val v = this[i]
    list.add(
      when (v) {
        is JSONArray -> v.toList()
        is JSONObject -> v.toMap()
        JSONObject.NULL -> null
        else -> v
      }
    )
  }
  return list
}
