/*
 * Holds a deadline on the elapsed clock together with the matching wall-clock time, while the
 * companion helpers schedule triggers in milliseconds.
 */
package cn.jalremex.tv

class TaskTimer {
    var deadline: Long=0; private set
    var expectedAt: Long=0; private set
    fun arm(minutes:Int, elapsed:Long, wall:Long) {
        require(minutes in 2..1440)
        val expected=wall+minutes*60_000L; expectedAt=expected; deadline=elapsed+(expected-wall).coerceAtLeast(0)
    }

    /** Arms the timer for an absolute wall-clock timestamp. */
    fun armAt(timestamp:Long, elapsed:Long, wall:Long) {
        expectedAt=timestamp
        deadline=elapsed+(timestamp-wall).coerceAtLeast(0)
    }
    fun clear(){deadline=0;expectedAt=0}
    /**
     * Rounds up to whole seconds, so 1 ms left gives 1, and a zero deadline means unarmed and
     * returns null.
     */
    fun remainingSeconds(elapsed:Long):Long?=if(deadline>0)((deadline-elapsed).coerceAtLeast(0)+999)/1000 else null
    fun isDue(elapsed:Long)=deadline>0&&elapsed>=deadline
    companion object {
        fun firstTrigger(start:Long, minutes:Int, immediate:Boolean, timingVersion:Int=3)=run{require(minutes in 2..1440);if(immediate||timingVersion>=4)start else start+minutes*60_000L}
        /**
         * An answer before the scheduled time keeps the schedule; otherwise the next trigger comes
         * one interval after the answer.
         */
        fun nextAfterFirstAnswer(scheduledAt:Long, minutes:Int, answeredAt:Long)=if(answeredAt<scheduledAt)scheduledAt else answeredAt+minutes*60_000L
    }
}
