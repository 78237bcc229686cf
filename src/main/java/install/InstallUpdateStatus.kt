/*
 * Two values that tell an install apart from an update; they carry no behaviour.
 */
package install

enum class InstallUpdateStatus { INSTALL, UPDATE }
