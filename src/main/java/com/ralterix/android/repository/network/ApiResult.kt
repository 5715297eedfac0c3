package com.ralterix.android.repository.network

/** The answer of one server call. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Failure(val error: ApiError) : ApiResult<Nothing>()
}

/** [errorMessage] is the server's message, or null when it sent none. */
data class ApiError(val errorMessage: String?)
