/*
 * Stands in for the phone's camera with barcode recognition. The host launcher and the tests
 * "show" a code to the camera with feed(); BarcodeCamera, while it is on screen, collects codes.
 */
package device

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The camera's barcode reader. A code fed while no camera view is open is not seen. */
object BarcodeScanner {
    private val seen = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** Each code the camera reads, as it reads it. */
    val codes: SharedFlow<String> = seen.asSharedFlow()

    /** Holds [code] in front of the camera. */
    fun feed(code: String) {
        seen.tryEmit(code)
    }
}
