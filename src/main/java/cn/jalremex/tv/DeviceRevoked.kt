package cn.jalremex.tv

/** Signals that this TV's device credential has been revoked. */
private class DeviceRevoked :
    IllegalStateException("Device credential revoked")
