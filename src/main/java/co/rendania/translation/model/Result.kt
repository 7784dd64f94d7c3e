/*
 * Holds one result: the session and bubble ids, a typed payload, source and destination language
 * codes, a last flag and an optional map of extra values. Its fields are public and mutable, and
 * the no-argument constructor leaves both ids empty, the data and codes null, and isLast false.
 * Builder gathers the same fields through chained setters, and build passes them to the full
 * constructor.
 */
package co.rendania.translation.model

class Result<T> {
    var sessionId: String = ""
    var bubbleId: String = ""
    var data: T? = null
    var srcCode: String? = null
    var dstCode: String? = null
    var isLast: Boolean = false
    var extraData: Map<String, Any?>? = null

    constructor()

    constructor(
        sessionId: String,
        bubbleId: String,
        data: T?,
        srcCode: String?,
        dstCode: String?,
        isLast: Boolean,
        extraData: Map<String, Any?>?
    ) {
        this.sessionId = sessionId
        this.bubbleId = bubbleId
        this.data = data
        this.srcCode = srcCode
        this.dstCode = dstCode
        this.isLast = isLast
        this.extraData = extraData
    }

    /**
     * Each setter returns the same builder, so calls can be chained. A field that is never set
     * keeps the same default as the no-argument constructor. Each call to build creates a new
     * Result from the current values.
     */
    class Builder<T> {
        private var sessionId: String = ""
        private var bubbleId: String = ""
        private var data: T? = null
        private var srcCode: String? = null
        private var dstCode: String? = null
        private var last: Boolean = false
        private var extraData: Map<String, Any?>? = null

        fun setSessionId(sessionId: String): Builder<T> {
            this.sessionId = sessionId
            return this
        }

        /**
         * The Int overloads store the number as decimal text, so 7 becomes "7" and the ids on the
         * Result are always strings.
         */
        fun setSessionId(sessionId: Int): Builder<T> {
            this.sessionId = sessionId.toString()
            return this
        }

        fun setBubbleId(bubbleId: String): Builder<T> {
            this.bubbleId = bubbleId
            return this
        }

        fun setBubbleId(bubbleId: Int): Builder<T> {
            this.bubbleId = bubbleId.toString()
            return this
        }

        fun setData(data: T?): Builder<T> {
            this.data = data
            return this
        }

        fun setSrcCode(srcCode: String?): Builder<T> {
            this.srcCode = srcCode
            return this
        }

        fun setDstCode(dstCode: String?): Builder<T> {
            this.dstCode = dstCode
            return this
        }

        fun setIsLast(isLast: Boolean): Builder<T> {
            this.last = isLast
            return this
        }

        fun setExtraData(extraData: Map<String, Any?>?): Builder<T> {
            this.extraData = extraData
            return this
        }

        fun build(): Result<T> {
            return Result(sessionId, bubbleId, data, srcCode, dstCode, last, extraData)
        }
    }
}
