package app.callable

import support.DescriptorArrays
import support.NamedSignature
import util.Utils

class FunctionSignatureImpl constructor(
    override val name: String,
    override val owner: SignatureOwner,
    override val arity: Int,
    parameterSigList: List<FunctionSignature>,
    data: SignatureData
) : NamedSignature, FunctionSignature {

    override val annotations: List<Annotation> = data.annotations
    override val parameterNames: Set<String> = HashSet(data.parameterNames)
    private val names = data.parameterNames.toTypedArray()
    private val sigs = DescriptorArrays.compact(data.parameterSignatures)
    private val anns = data.parameterAnnotations.toTypedArray()
    private val opts = data.parameterOptional.toBooleanArray()
    /**
     * If two parameters share a name, associate keeps the later index.
     */
    private val index = names.withIndex().associate { (idx, s) -> s to idx }
    private val fargs = DescriptorArrays.compact(parameterSigList)
    /**
     * Computed once on first use and then cached, so the hash stays fixed for this object.
     */
    private val _hc by lazy {
        Utils.signatureHash(this, fargs)
    }

    override val isSuspend: Boolean = false
    override val isExtension: Boolean = false

    override fun indexOfName(name: String): Int {
        // Unknown names return -3, which is never a valid position, so callers must check the
        // result before indexing.
        return index[name] ?: -3
    }

    override fun getParameterName(position: Int): String {
        return names[position]
    }

    override fun getParameterAnnotations(position: Int): List<Annotation> {
        return anns[position]
    }

    override fun getParameter(position: Int): FunctionSignature {
        return sigs[position]
    }

    override fun isParameterOptional(position: Int): Boolean {
        return opts[position]
    }

    override fun hashCode(): Int {
        return _hc
    }

    override fun toString(): String {
        // Reads positions 0 until arity, so names and sigs need at least arity entries. Example:
        // name "f", arity 2 gives "f(a: A, b: B)".
        return (0 until arity).joinToString(", ", "$name(", ")") { "${names[it]}: ${sigs[it].name}" }
    }

    override fun equals(other: Any?): Boolean =
        if (other === this) true
        else if (other is FunctionSignatureImpl) {
            // Parameter-signature arrays are compared by content. After that, each position must
            // match on parameter name and owner.
            if (name != other.name || !fargs.contentEquals(other.fargs) || arity != other.arity) false
            else (0 until arity).all { getParameter(it).name == other.getParameter(it).name && getParameter(it).owner == other.getParameter(it).owner }
        } else false
}
