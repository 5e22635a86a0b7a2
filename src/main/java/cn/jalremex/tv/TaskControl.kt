/*
 * Turns the paused and ended flags, plus progress flags supplied by the caller, into a state name.
 * It applies PAUSE, RESUME or FINISH as a new copy only when the current state allows it.
 */
package cn.jalremex.tv

data class TaskControl(val paused:Boolean=false,val ended:Boolean=false){
    /**
     * Checks run in order, so finished outranks paused, and a pause during a round reads as
     * PAUSING.
     */
    fun state(finished:Boolean,started:Boolean,roundActive:Boolean):String=when{
        ended||finished->"FINISHED"
        paused&&roundActive->"PAUSING"
        paused->"PAUSED"
        started->"RUNNING"
        else->"WAITING"
    }
    fun apply(action:String,finished:Boolean,started:Boolean,roundActive:Boolean):TaskControl{
        val current=state(finished,started,roundActive)
        require(current!="FINISHED"){"任务已结束，不可操作"}
        return when(action){
            "PAUSE"->copy(paused=true,ended=false).also{require(current=="RUNNING"){"仅进行中的任务可以暂停"}}
            "RESUME"->copy(paused=false,ended=false).also{require(current in listOf("PAUSED","PAUSING")){"任务未暂停"}}
            "FINISH"->copy(paused=false,ended=true).also{require(current in listOf("RUNNING","PAUSED","PAUSING")){"任务尚未开始"}}
            else->throw IllegalArgumentException("不支持的任务操作")
        }
    }
}
