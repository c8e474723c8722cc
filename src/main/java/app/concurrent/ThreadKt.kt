package app.concurrent

/**
 * Creates a thread that runs [block].
 *
 * @param start whether to start the thread, the default value is `true`
 * @param daemon whether this thread is a daemon or not, the default value is `false`
 * @param classLoader the context ClassLoader of the thread, left unset when `null`
 * @param name the name of the thread, left unset when `null`
 * @param priority the priority of the thread, only set when positive; the default value is `-1`
 * @param block the code run by the thread
 */
fun createThread(
    start: Boolean = true,
    daemon: Boolean = false,
    classLoader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    val thread = object : Thread() {
        override fun run() {
            block.invoke()
        }
    }
    if (daemon) {
        // 所有守护线程都随着用户线程的结束而结束,如果没有用户线程, JVM就结束.
        thread.isDaemon = true
    }
    if (priority > 0) {
        // 取值范围 1~10, 数值越高优先级越高.
        thread.priority = priority
    }
    if (name != null) {
        thread.name = name
    }
    if (classLoader != null) {
        thread.contextClassLoader = classLoader
    }
    if (start) {
        thread.start()
    }
    return thread
}
