/*
 * Maps a KClass to its Java class, swapping a primitive Java class for its boxed wrapper so the
 * result can describe object instances.
 */
package app.jvmutil

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
fun <T: Any> KClass<T>.toObjectClass(): Class<T> {
    val clazz = java
    return if (clazz.isPrimitive) {
        // The primitive's name selects the wrapper, void maps to Void, and an unmatched name keeps
        // the class unchanged.
        when (clazz.name) {
            "boolean" -> Boolean::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "char" -> Character::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "void" -> Void::class.java
            else -> clazz
        } as Class<T>
    } else {
        clazz
    }
}
