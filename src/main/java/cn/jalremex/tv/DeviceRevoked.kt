package cn.jalremex.tv

/** Signals that this TV's device credential has been revoked. */
internal class DeviceRevoked :
    IllegalStateException("Device credential revoked")
