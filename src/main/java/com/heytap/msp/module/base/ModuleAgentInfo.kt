/*
 * Holds one module agent's name, level, class names and the names of the agents it depends on. Its
 * ordering puts each dependency ahead of the agents that list it, and otherwise puts higher levels
 * first.
 */
package com.heytap.msp.module.base

import androidx.annotation.Keep

@Keep
class ModuleAgentInfo(
    agentName: String?,
    level: Int,
    className: String?,
    serviceClassName: String?,
    dependent: MutableList<String>
) : Comparable<ModuleAgentInfo> {

    var agentName: String? = null
    var level: Int
    var className: String? = null
    var serviceClassName: String? = null
    var dependent: MutableList<String>

    /**
     * Sets level to 10 and dependent to a new empty list. JvmOverloads also gives Java callers
     * versions that take only the name, or the name and class name.
     */
    @JvmOverloads
    constructor(agentName: String?, className: String? =null, serviceClassName: String? =null) : this(
        agentName,
        10,
        className,
        serviceClassName,
        ArrayList()
    )

    init {
        this.agentName = agentName
        this.level = level
        this.className = className
        this.serviceClassName = serviceClassName
        this.dependent = dependent
    }

    // A module that another one depends on sorts before it; otherwise the higher level comes first.
    override fun compareTo(o: ModuleAgentInfo): Int {
        if (o.dependent != null && o.dependent?.contains(this.agentName) == true) {
            return -1
        }
        // The dependency checks run before the level is compared, and each side's list is searched
        // only for the other agent's name.
        if (dependent != null && dependent?.contains(o.agentName) == true) {
            return 1
        }
        // Example: level 10 against level 5 gives a difference of 5, so this agent sorts first.
        // Equal levels with no dependency between them return 0.
        if (level - o.level > 0) {
            return -1
        }
        return if (level - o.level < 0) {
            1
        } else {
            0
        }
    }
}
