/*
 * Unchecked error whose message reads "className$methodName : message".
 */
package com.bellelor.simpleaop.exception

class SimpleAopException(message: String, className: String, methodName: String) :
    RuntimeException("$className\$$methodName : $message")
