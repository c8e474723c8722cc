// Stand-in for the OEM exception-event reporter of the statistics SDK, which no registry serves:
// it keeps each reported (event id, sub code) pair in order.
package statistics

import java.util.concurrent.CopyOnWriteArrayList

object ExceptionEventReporter {

    val reports: MutableList<Pair<Int, String>> = CopyOnWriteArrayList()

    @JvmStatic
    fun report(eventId: Int, subCode: String) {
        reports.add(eventId to subCode)
    }
}
