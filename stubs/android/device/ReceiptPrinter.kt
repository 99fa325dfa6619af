// Stands in for the shop's Bluetooth receipt printer: it keeps every receipt it is given, in order,
// so the host launcher and tests can read what would have come out of the printer.
package device

/** The receipt printer. */
object ReceiptPrinter {
    private val receipts = mutableListOf<String>()

    /** Prints one receipt. */
    fun print(text: String) {
        synchronized(receipts) { receipts += text }
    }

    /** Every receipt printed so far, oldest first. */
    val printed: List<String> get() = synchronized(receipts) { receipts.toList() }
}
