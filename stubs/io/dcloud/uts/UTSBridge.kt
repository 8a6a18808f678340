// Stand-in for the app runtime's bridge between the script side and the modules (see UTS.kt).
package io.dcloud.uts

object UTSBridge {
  private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()
  private val instances = HashMap<String, Any>()

  fun registerUTSMethod(name: String, method: (Number, Array<Any?>) -> Any?) {
    modules[name] = method
  }

  /** Gives the handle that the script side holds for the instance and later passes back. */
  fun registerJavaScriptClassInstance(instance: Any): String {
    val handle = "instance:" + (instances.size + 1)
    instances[handle] = instance
    return handle
  }

  /** A call from the script side: a handle among the arguments stands for its instance. */
  fun callMethod(name: String, methodId: Number, args: Array<Any?>): Any? {
    val method = modules[name] ?: throw UTSError("module " + name + " not found")
    return method(methodId, Array(args.size) { i -> args[i].let { a -> if (a is String) instances[a] ?: a else a } })
  }
}
