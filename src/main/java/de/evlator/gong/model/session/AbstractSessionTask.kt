/*
 * Base for HTTP tasks that fetch taskUrl and can fail in two ways: the request ends in
 * STATE_ERROR, or a subclass flags a processing error through setErrorState. getErrorMessage
 * reports the processing message first and otherwise the last exception content.
 */
package de.evlator.gong.model.session

import de.evlator.httpx.HttpClientTask

import java.net.URL

abstract class AbstractSessionTask : HttpClientTask() {

	var taskUrl: String? = null
	var exception: Throwable? = null
	var exceptionContent: String? = null
	var isProcessingError: Boolean = false
	var processingErrorMsg: String? = null

	override val url: URL
		get() = URL(taskUrl)

	open fun isError(): Boolean {
		// state 7 marks a failed request
		return (state == HttpClientTask.STATE_ERROR) || isProcessingError;
	}

	open fun getErrorMessage(): String? {
		if (isError()) {
			if (isProcessingError)
				return processingErrorMsg

			return lastExceptionContent
		}

		return null
	}

	/**
	 * Clears only the processing flag and message; exception and exceptionContent keep their last
	 * values.
	 */
	override fun reset() {
		super.reset()

		processingErrorMsg = null
		isProcessingError = false
	}

	open fun setErrorState(exception: Throwable?, exceptionContent: String?, processingErrorMsg: String?) {
		isProcessingError = true
		this.exception = exception
		this.exceptionContent = exceptionContent
		this.processingErrorMsg = processingErrorMsg
	}

}
