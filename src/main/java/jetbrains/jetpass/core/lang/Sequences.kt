package jetbrains.jetpass.core.lang

/**
 * Splits the sequence into lists of [size] elements, the last one holding what is left.
 */
fun <T> Sequence<T>.chunked(size: Int): Sequence<List<T>> = windowed(size, size, partialWindows = true)
