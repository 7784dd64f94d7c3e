package co.rendania.translation

/** 可取消的句柄。 */
interface Cancelable {
    /** 取消。 */
    fun cancel()

    /** 是否已取消。 */
    fun isCanceled(): Boolean
}
