/*
 * Keeps up to maxSize released objects in an array used as a stack. release pushes at index size,
 * and acquire pops the newest one and clears its slot.
 */
package app.pool

open class BoundedObjectPool(maxSize: Int) : Pool {

    @JvmField
    val pool: Array<Any?>
    @JvmField
    var size: Int = 0

    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        this.pool = arrayOfNulls<Any>(maxSize)
    }

    override fun release(instance: Any): Boolean {
        // The identity scan costs O(size), and releasing a pooled instance again throws.
        if (isInPool(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (size < pool.size) {
            pool[size++] = instance
            return true
        }
        // When the pool is full, the instance is dropped and false is returned.
        return false
    }

    override fun acquire(): Any? {
        var instance: Any? = null
        if (size > 0) {
            instance = pool[size - 1]
            pool[--size] = null
        }
        return instance
    }

    fun isInPool(instance: Any): Boolean {
        for (i in 0 until size) {
            if (pool[i] === instance) {
                return true
            }
        }
        return false
    }

}
