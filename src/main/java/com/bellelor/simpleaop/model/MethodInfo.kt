/*
 * Holds a method's access flags, name, descriptor, generic signature and thrown exception names,
 * with equality, hashing and text built on the contents of the exceptions array rather than on the
 * array's identity.
 */
package com.bellelor.simpleaop.model

data class MethodInfo(
    val access: Int, // 方法的属性 ( 是否 static 等等 )
    val name: String, // 方法的名称
    val descriptor: String?, // 放方法的签名，
    val signature: String?, // 当前方法的泛型信息
    val exceptions: Array<String>? // 代表方法抛出的异常
) {

    /**
     * A data class compares array properties by reference, so exceptions is compared with
     * contentEquals: two instances each built with their own arrayOf("java/io/IOException") are
     * equal, and a null array only equals another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MethodInfo

        if (access != other.access) return false
        if (name != other.name) return false
        if (descriptor != other.descriptor) return false
        if (signature != other.signature) return false
        if (exceptions != null) {
            if (other.exceptions == null) return false
            if (!exceptions.contentEquals(other.exceptions)) return false
        } else if (other.exceptions != null) return false

        return true
    }

    /**
     * Agrees with equals: contentHashCode gives equal instances equal hashes, and each null part
     * adds 0 before the next multiply by 31.
     */
    override fun hashCode(): Int {
        var result = access
        result = 31 * result + name.hashCode()
        result = 31 * result + (descriptor?.hashCode() ?: 0)
        result = 31 * result + (signature?.hashCode() ?: 0)
        result = 31 * result + (exceptions?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // contentToString prints the array's elements, or "null" when exceptions is null.
        return "MethodInfo(access=$access, name=$name, descriptor=$descriptor, signature=$signature, exceptions=${exceptions.contentToString()})"
    }

}
