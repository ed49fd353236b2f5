// Stand-in for the GIS server host's com.esri.rf.HttpException: an error that the host sends back as an HTTP reply.
package com.esri.rf

/** code is the HTTP status of the reply (500 when not given). */
class HttpException(val code: Int, message: String, cause: Throwable) extends RuntimeException(message, cause) {

  def this(message: String) = this(HttpException.DEFAULT_CODE, message, null)

  def this(message: String, cause: Throwable) = this(HttpException.DEFAULT_CODE, message, cause)

  def this(code: Int, message: String) = this(code, message, null)

  def getCode: Int = code
}

object HttpException {
  val DEFAULT_CODE = 500

  def apply(message: String): HttpException = new HttpException(message)

  def apply(message: String, cause: Throwable): HttpException = new HttpException(message, cause)

  def apply(code: Int, message: String): HttpException = new HttpException(code, message)

  def apply(code: Int, message: String, cause: Throwable): HttpException = new HttpException(code, message, cause)
}
