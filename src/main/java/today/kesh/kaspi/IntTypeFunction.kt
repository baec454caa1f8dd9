/*
 * Acts as a no-argument function that returns the reflected KType of Int.
 */
package today.kesh.kaspi

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeFunction : Function0<KType> {
    override fun invoke(): KType = typeOf<Int>()
}
