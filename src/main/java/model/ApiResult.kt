/*
 * Result of a room update call: the same {code, message, data} envelope as BaseResponse.
 */
package model

typealias ApiResult<T> = BaseResponse<T>
