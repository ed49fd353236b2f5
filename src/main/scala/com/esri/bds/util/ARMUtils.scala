package com.esri.bds.util

object ARMUtils {

  /** Loan pattern to ensure resource is closed cleanly.
    *
    * @param resource the resource to close cleanly.
    * @param code the block of code to execute.
    * @tparam A any resource that extends AutoCloseable.
    * @tparam B the return type.
    * @return the value returned by the function.
    */
  def cleanly[A, B](resource: A with AutoCloseable)(code: A => B): B = {
    // close runs even when the code throws. An exception from close then replaces the one from the
    // code.
    try {
      code(resource)
    } finally {
      resource.close()
    }
  }

  /** Like cleanly, but any Exception thrown by the code or by closing the resource is returned as a Left. */
  def cleanlyWithExceptions[A, B](resource: A with AutoCloseable)(code: A => B): Either[Exception, B] = {
    // Errors and other non-Exception Throwables still propagate. If both the code and close throw,
    // the exception from close is the one returned.
    try {
      try {
        Right(code(resource))
      } finally {
        resource.close()
      }
    } catch {
      case e: Exception =>
        Left(e)
    }
  }
}
