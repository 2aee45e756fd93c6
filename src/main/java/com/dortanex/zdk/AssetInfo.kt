/*
 * A read-only set of nullable header strings, one per named section such as check-in, payment and
 * errors, supplied by an implementation.
 */
package com.dortanex.zdk

interface AssetInfo {
    val mobileKeyHeader: String?
    val keyTutorialHeader: String?
    val discoverHeader: String?
    val findReservationHeader: String?
    val checkedInHeader: String?
    val checkOutHeader: String?
    val checkedOutHeader: String?
    val demoRoomHeader: String?
    val termsAndConditionsHeader: String?
    val paymentHeader: String?
    val errorHeader: String?
    val breakfastHeader: String?
    val preCheckedInHeader: String?
}
