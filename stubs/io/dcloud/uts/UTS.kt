// Stand-in for the app runtime's io.dcloud.uts package, which loads these modules and which no
// registry serves: only the members that the modules call, with the script language's semantics
// where the modules rely on them (numbers, arrays, timers, JSON objects, callbacks).
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

open class UTSObject

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSError(message: String) : Exception(message)

/** A script object: its keys in the order given. */
open class UTSJSONObject(private val map: Map<String, Any?> = LinkedHashMap()) {
  operator fun get(key: String): Any? = map[key]
  fun hasOwnProperty(key: String): Boolean = map.containsKey(key)
  fun toMap(): Map<String, Any?> = map
}

/** A script function handed to the module; fnJS caches the Kotlin function that wraps it. */
abstract class UTSCallback {
  var fnJS: Any? = null
  abstract fun invoke(vararg args: Any?): Any?
}

/** A script array: an ArrayList indexed by Numbers. */
open class UTSArray<E> : ArrayList<E>() {
  val length: Number get() = size
  operator fun get(index: Number): E = super.get(index.toInt())
  operator fun set(index: Number, element: E): E = super.set(index.toInt(), element)
  fun push(vararg items: E): Number {
    for (item in items) add(item)
    return size
  }
}

fun <T> _uA(vararg items: T): UTSArray<T> {
  val a = UTSArray<T>()
  for (item in items) a.add(item)
  return a
}

// Numbers compare by value whatever their boxed type; NaN is never greater than anything.
fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int {
  val a = toDouble()
  val b = other.toDouble()
  if (a.isNaN() || b.isNaN()) return -1
  return a.compareTo(b)
}

private fun whole(v: Double): Number =
  if (v == Math.rint(v) && Math.abs(v) <= Int.MAX_VALUE) v.toInt() else if (v == Math.rint(v) && Math.abs(v) < 9.0E15) v.toLong() else v

operator fun Number.plus(other: Number): Number = whole(toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = whole(toDouble() - other.toDouble())
operator fun Number.inc(): Number = this + 1
operator fun Number.dec(): Number = this - 1

/** A whole number prints without a fraction, as the script language prints it: 6.0 gives "6". */
fun Number.toString(radix: Number): String {
  val v = toDouble()
  if (v == Math.rint(v) && !v.isInfinite()) return java.lang.Long.toString(v.toLong(), radix.toInt())
  return v.toString()
}

/** Leading whitespace and sign, then the leading digits; NaN when no digit leads. */
fun parseInt(string: String): Number {
  val m = Regex("^\\s*([+-]?\\d+)").find(string) ?: return Double.NaN
  return whole(m.groupValues[1].toDouble())
}

// Explicitly imported, these win over kotlin.text's, so they call java.lang.String's own.
fun String.substring(start: Number): String = (this as java.lang.String).substring(start.toInt())
fun String.substring(start: Number, end: Number): String = (this as java.lang.String).substring(start.toInt(), end.toInt())
fun String.lastIndexOf(searchString: String): Number = (this as java.lang.String).lastIndexOf(searchString)

private var timerSeq = 0

/** Runs fn on the main looper after ms milliseconds. */
fun setTimeout(fn: () -> Unit, ms: Number): Number {
  Handler(Looper.getMainLooper()).postDelayed({ fn() }, ms.toLong())
  return ++timerSeq
}

object console {
  fun log(vararg args: Any?) = println(args.joinToString(" "))
  fun warn(vararg args: Any?) = println(args.joinToString(" "))
}
