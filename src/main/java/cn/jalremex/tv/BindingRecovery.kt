/*
 * Recovery strategies BindingPolicy picks from a binding state and phrases.
 */
package cn.jalremex.tv

internal enum class BindingRecovery {
    RESET_AND_REPAIR,

    LOCAL_CLEAR_REQUIRED,

    RETRY_LATER
}
