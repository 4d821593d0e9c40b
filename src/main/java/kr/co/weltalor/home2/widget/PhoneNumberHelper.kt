/*
 * Wraps libphonenumber's shared PhoneNumberUtil to validate phone numbers, find their region and
 * format them. Input is parsed against the country of the default Locale. Each formatter returns
 * "" for null and the raw input when parsing fails, so callers never get null despite the String?
 * return types.
 */
package kr.co.weltalor.home2.widget

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.util.Locale

object PhoneNumberHelper {
    private val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    /**
     * Any parse exception becomes null. Input starting with + parses whatever the region is; other
     * input is read as a number of the default country.
     */
    private fun parse(phoneNumber: String, defaultLocale: Locale = Locale.getDefault()): Phonenumber.PhoneNumber? {
        return try {
            phoneNumberUtil.parse(phoneNumber, defaultLocale.country)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 전화번호 유효성 체크
     *
     * @param phoneNumber
     * @return
     */
    fun isValidNumber(phoneNumber: String?): Boolean {
        // Null input and unparseable input both give false.
        val result = phoneNumber?.let { PhoneNumberHelper.parse(it)?.let { phoneNumberUtil.isValidNumber(it) } }
        return result ?: false
    }

    /**
     * 전화번호의 나라 코드를 가져온다.
     *
     * @param phoneNumber
     * @return
     */
    fun getRegionCode(phoneNumber: String?): String {
        // When parsing fails, the fallback is the locale's language code, for example "ko", not a
        // country code such as "KR".
        val result = phoneNumber?.let { PhoneNumberHelper.parse(it)?.countryCode?.let { phoneNumberUtil.getRegionCodeForCountryCode(it) } }
        return result ?: Locale.getDefault().language
    }

    /**
     * 디바이스의 로케일과 전화번호의 로케일이 같으면 국내 형식으로
     * 다르면 국제 형식으로 포맷팅한다.
     *
     * @param phoneNumber
     * @return
     */
    fun formatSmart(phoneNumber: String?): String? {
        // The number's country code is compared with the device region's country code. On a device
        // in region KR, a number with country code 82 gets NATIONAL format and one with code 1
        // gets INTERNATIONAL.
        val result = phoneNumber?.let {
            val defaultLocale = Locale.getDefault()
            val phone = PhoneNumberHelper.parse(it, defaultLocale)?.let { phonenumber ->
                val format = if (phonenumber.countryCode == phoneNumberUtil.getCountryCodeForRegion(defaultLocale.country))
                    PhoneNumberUtil.PhoneNumberFormat.NATIONAL else PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
                phoneNumberUtil.format(phonenumber, format)
            }
            phone ?: it
        }
        return result ?: ""
    }

    /**
     * 전화번호를 국내형식으로 포맷팅한다.
     *
     * @param phoneNumber
     * @return
     */
    fun formatNational(phoneNumber: String?): String? {
        // Unlike formatSmart, this uses the default locale through parse's default argument and
        // always formats as NATIONAL.
        val result = phoneNumber?.let {
            val phone = PhoneNumberHelper.parse(it)?.let { phonenumber ->
                phoneNumberUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
            }
            phone ?: it
        }
        return result ?: ""
    }

    /**
     * 전화번호를 국제형식으로 포맷팅한다.
     *
     * @param phoneNumber
     * @return
     */
    fun formatInternational(phoneNumber: String?): String? {
        val result = phoneNumber?.let {
            val phone = PhoneNumberHelper.parse(it)?.let { phonenumber ->
                phoneNumberUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
            }
            phone ?: it
        }
        return result ?: ""
    }

    /**
     * 전화번호를 E164 형식으로 포맷팅한다.
     *
     * @param phoneNumber
     * @return
     */
    fun formatE164(phoneNumber: String?): String? {
        val result = phoneNumber?.let {
            // E164 output is the + sign followed by digits only, with no spaces or punctuation.
            val phone = PhoneNumberHelper.parse(it)?.let { phonenumber ->
                phoneNumberUtil.format(phonenumber, PhoneNumberUtil.PhoneNumberFormat.E164)
            }
            phone ?: it
        }
        return result ?: ""
    }
}
