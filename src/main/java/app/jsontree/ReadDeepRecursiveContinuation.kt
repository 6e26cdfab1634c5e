package app.jsontree

internal class ReadDeepRecursiveContinuation(
    private val reader: JsonTreeReader
) {
    /**
     * The element is built inside a DeepRecursiveFunction, so nested objects and arrays recurse on
     * the heap rather than the thread stack.
     */
    val function: DeepRecursiveFunction<Unit, JsonElement> = DeepRecursiveFunction {
        val peekNextToken = reader.lexer.peekNextToken()
        // Dispatch on the lexer's numeric token code
        when (peekNextToken.toInt()) {
            1 -> reader.readBoolean(true)
            0 -> reader.readBoolean(false)
            6 -> with(reader) { readObject() }
            8 -> reader.readArray()
            else -> reader.lexer.fail("Can't begin reading element, unexpected token")
        }
    }
}
