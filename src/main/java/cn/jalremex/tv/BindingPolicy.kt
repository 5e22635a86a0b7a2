/*
 * Turns a binding state string into a recovery strategy and that strategy into user-facing text,
 * so callers pass the result of recovery to message; boundDetail separately picks text from one
 * live flag.
 */
package cn.jalremex.tv

/** Product wording and recovery strategy for TV binding states. */
internal object BindingPolicy {
    const val ANOMALY = "ANOMALY"
    const val OFFLINE = "OFFLINE"
    const val UNBOUND = "UNBOUND"

    /**
     * Only an exact match on UNBOUND or ANOMALY chooses a stronger recovery; OFFLINE, null and any
     * unknown state all fall back to RETRY_LATER.
     */
    fun recovery(state: String?) = when (state) {
        UNBOUND -> BindingRecovery.RESET_AND_REPAIR
        ANOMALY -> BindingRecovery.LOCAL_CLEAR_REQUIRED
        else -> BindingRecovery.RETRY_LATER
    }

    fun message(recovery: BindingRecovery) = when (recovery) {
        BindingRecovery.RESET_AND_REPAIR ->
            "\u5bb6\u957f\u5df2\u89e3\u9664\u7ed1\u5b9a\uff0c\u6b63\u5728\u51c6\u5907\u65b0\u7684\u914d\u5bf9\u7801"
        BindingRecovery.LOCAL_CLEAR_REQUIRED ->
            "\u8bbe\u5907\u51ed\u8bc1\u5f02\u5e38\uff0c\u9700\u8981\u5728\u8fd9\u53f0\u7535\u89c6\u4e0a\u6e05\u9664\u914d\u5bf9\u540e\u91cd\u8fde"
        BindingRecovery.RETRY_LATER ->
            "\u4e91\u7aef\u8fde\u63a5\u4e2d\u65ad\uff0c\u7a0d\u540e\u81ea\u52a8\u91cd\u8bd5"
    }

    /** Describes the current connectivity of a bound TV. */
    fun boundDetail(live: Boolean) =
        if (live) "\u7535\u89c6\u5df2\u4e0e\u5bb6\u957f\u624b\u673a\u8fde\u63a5"
        else "\u7535\u89c6\u6682\u65f6\u79bb\u7ebf\uff0c\u6b63\u5728\u6062\u590d\u8fde\u63a5"
}
