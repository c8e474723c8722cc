package kalman

/**
 * One-dimensional Kalman filter smoothing the BLE RSSI of the connected car before it is mapped
 * to a distance class. The state is the RSSI itself (a constant model with process noise).
 */
class KalmanFilter(
    private val processNoise: Double = 0.008,
    private val measurementNoise: Double = 4.0
) {
    private var estimate = 0.0
    private var errorCovariance = 1.0

    /** first restarts the filter at the measurement; returns the filtered RSSI. */
    fun update(first: Boolean, rssi: Int): Double {
        if (first) {
            estimate = rssi.toDouble()
            errorCovariance = 1.0
            return estimate
        }
        val predictedCovariance = errorCovariance + processNoise
        val gain = predictedCovariance / (predictedCovariance + measurementNoise)
        estimate += gain * (rssi - estimate)
        errorCovariance = (1 - gain) * predictedCovariance
        return estimate
    }
}
