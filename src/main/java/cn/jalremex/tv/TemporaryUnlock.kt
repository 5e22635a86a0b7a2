/*
 * Models an unlock of 30, 60 or 120 minutes that stays pending while a question is visible and
 * begins after the answer, with its deadline kept on the elapsed clock.
 */
package cn.jalremex.tv

data class TemporaryUnlock(val minutes:Int=0,val pending:Boolean=false,val startedAt:Long=0,val expiresAt:Long=0,val deadline:Long=0){
    fun remaining(elapsed:Long)=if(pending) 0L else (deadline-elapsed).coerceAtLeast(0)
    fun state(elapsed:Long)=when{pending->"PENDING";remaining(elapsed)>0->"ACTIVE";else->"NONE"}
    fun afterAnswer(elapsed:Long,wall:Long)=if(pending)request(minutes,false,elapsed,wall)else this
    companion object{
        fun request(minutes:Int,questionVisible:Boolean,elapsed:Long,wall:Long):TemporaryUnlock{
            require(minutes in listOf(30,60,120)){"请选择 30 分钟、1 小时或 2 小时"}
            if(questionVisible)return TemporaryUnlock(minutes=minutes,pending=true)
            val duration=minutes*60_000L
            return TemporaryUnlock(minutes,false,wall,wall+duration,elapsed+duration)
        }
        /**
         * Rebuilds the elapsed deadline from the wall time left, capped at the full length; a wall
         * clock before the start or past the expiry yields no unlock.
         */
        fun restore(minutes:Int,pending:Boolean,startedAt:Long,expiresAt:Long,elapsed:Long,wall:Long)=
            if(!pending&&minutes in listOf(30,60,120)&&wall>=startedAt&&expiresAt>wall){
                val remaining=(expiresAt-wall).coerceAtMost(minutes*60_000L);TemporaryUnlock(minutes,false,startedAt,expiresAt,elapsed+remaining)
            }else TemporaryUnlock()
    }
}
