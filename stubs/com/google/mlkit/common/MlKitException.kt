/*
 * Stand-in for ML Kit's MlKitException (com.google.mlkit:common), whose library does not run on
 * the JVM.
 */
package com.google.mlkit.common

class MlKitException(message: String) : Exception(message)
