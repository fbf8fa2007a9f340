/*
 * Fetches data host objects: one by url, a listing, or many through callback.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CS3ResourceAccessorIF {
    fun getObject(url: String): String?

    fun listObjects(listFilePath: String): PP3CS3ObjIndex?

    fun getMultiObj(s3Objs: ArrayList<PP3CS3Obj>, callback: (PP3CS3Obj, String?) -> Unit)
}
