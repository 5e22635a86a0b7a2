/*
 * Reports whether a task has started, which is true once now reaches start, inclusive.
 */
package cn.jalremex.tv

object TaskWindow {
    fun started(start: Long, now: Long) = now >= start
}
