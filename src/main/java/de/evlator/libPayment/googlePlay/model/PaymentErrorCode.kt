/*
 * Numeric error codes in the 1501 to 1506 range.
 */
package de.evlator.libPayment.googlePlay.model

object PaymentErrorCode {
    const val ERROR_CODE_CDC_1 = 1501
    const val ERROR_CODE_CDC_2 = 1502
    const val ERROR_CODE_CDC_3 = 1503
    const val ERROR_CODE_CDC_4 = 1504
    const val ERROR_CODE_CDC_5 = 1505
    const val ERROR_CODE_CDC_6 = 1506
}
