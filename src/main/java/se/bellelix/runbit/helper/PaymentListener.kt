/*
 * Function types used as payment callbacks: one without arguments, one taking a display flag.
 */
package se.bellelix.runbit.helper

typealias PaymentListener = () -> Unit

typealias PaymentCheckListener = (display: Boolean) -> Unit
