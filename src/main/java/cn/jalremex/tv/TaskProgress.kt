/*
 * Records the correctly answered question ids and a finished flag for each revision, read from a
 * JSON object keyed by revision and written back as JSON.
 */
package cn.jalremex.tv

import org.json.JSONArray
import org.json.JSONObject

data class TaskProgress(val answered:Set<String> = emptySet(), val finished:Boolean = false) {
    companion object { fun read(all:JSONObject, revision:String): TaskProgress { val node=all.optJSONObject(revision)?:return TaskProgress(); val array=node.optJSONArray("answered")?:JSONArray(); return TaskProgress((0 until array.length()).map { array.getString(it) }.toSet(), node.optBoolean("finished")) } }
    /**
     * The result is finished only if the round has ended and every id is now answered.
     */
    fun correct(questionId:String, allIds:Set<String>, roundFinished:Boolean)=TaskProgress(answered+questionId, roundFinished && (answered+questionId).containsAll(allIds))
    fun remaining(ids:List<String>)=ids.filterNot{it in answered}
    fun json()=JSONObject().put("answered",JSONArray(answered.toList())).put("finished",finished)
}
