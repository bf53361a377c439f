package jetbrains.jetpass.dashboard.bulkimport.exports.olddashboard.model

// Removes a leading "-" if present, otherwise prepends one.
fun String.opposite(): String {
    // Applying twice returns the input, for example "name" to "-name" and back.
    return if (startsWith("-")) substring(1) else "-$this"
}
