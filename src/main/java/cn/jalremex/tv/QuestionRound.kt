package cn.jalremex.tv

data class QuestionRound(val initialCount:Int, val completed:Int=0, val added:Int=0) {
    val total get()=initialCount+added
    val finished get()=completed>=total
    /** The number of the question on screen, never past the last one. */
    val currentNumber get()=(completed+1).coerceAtMost(total)
    /**
     * A right answer completes one question; a wrong one adds a question to the round and leaves
     * completed as it was.
     */
    fun afterAnswer(correct:Boolean)=if(correct)copy(completed=completed+1) else copy(added=added+1)
}
