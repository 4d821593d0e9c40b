/*
 * Filters the adapter's contacts by a typed query, matching names letter by letter or by Hangul
 * initial consonants, and phone numbers by digits. performFiltering builds the list from
 * contactAdapter.contacts, and publishResults stores it in contactAdapter.selectedContacts and
 * refreshes the adapter. In HangulUtil, toInitials maps each Hangul syllable to its initial
 * consonant. matchesInitials compares query characters that are initial consonants against an
 * initials string and all other characters against the name.
 */
package kr.co.weltalor.home2.widget

import android.widget.Filter
import kr.co.weltalor.home2.activity.ContactAdapter
import kr.co.weltalor.home2.entity.Contact

class ContactFilter(private val contactAdapter: ContactAdapter) : Filter() {

    override fun performFiltering(constraint: CharSequence?): FilterResults {
        // A null query counts as empty; dashes are dropped, so "010-1234" is searched as
        // "0101234".
        val filterString = (constraint ?: "").toString().toLowerCase().filterNot { it == '-' }
        // True when any character is neither a digit nor '+', e.g. "kim" gives true and "+8210"
        // false; number fields are then skipped.
        val noNumber = filterString.count { !it.isDigit() && it != '+' } > 0

        // An empty query keeps the full list.
        val filteredList = if (filterString.isEmpty()) {
            contactAdapter.contacts
        } else {
            contactAdapter.contacts.filter {
                HangulUtil.matchesInitials(it.lowerName, it.initialName, filterString) ||
                        (!noNumber && (it.number.contains(filterString) || it.phoneNumber.contains(filterString)))
            }
        }

        return FilterResults().apply {
            count = filteredList.size
            values = filteredList
        }
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        // If the values cannot be cast to an ArrayList, an empty list is shown.
        contactAdapter.selectedContacts = (results?.values as? ArrayList<Contact>) ?: arrayListOf()
        contactAdapter.notifyDataSetChanged()
    }

    companion object HangulUtil {
        /**
         * Slides the query over every start position from 0 to value.length minus search.length; a
         * value of length 5 and a search of length 2 try starts 0 to 3. When initialValue is
         * non-empty, it is indexed at the same positions as value, so the two must have equal
         * length.
         */
        fun matchesInitials(value: String, initialValue: String, search: String): Boolean {
            var startIdx = 0
            val searchLength = search.length
            val lastStartIdx = value.length - searchLength
            // A query longer than the value never matches; an empty query matches at start 0
            // because idx equals searchLength at once.
            if (lastStartIdx < 0) return false

            while (true) {
                var idx = 0
                while (idx < searchLength) {
                    if (initialValue.isNotEmpty() && search[idx] in initialConsonants) {
                        if (initialValue[startIdx + idx] == search[idx]) {
                            idx++
                            continue
                        }
                    } else {
                        if (value[startIdx + idx] == search[idx]) {
                            idx++
                            continue
                        }
                    }
                    break
                }
                if (idx == searchLength) {
                    return true
                } else if (startIdx == lastStartIdx) {
                    return false
                }
                startIdx++
            }
        }

        fun toInitials(text: String?): String {
            if (text != null) {
                val initial = StringBuilder()
                text.forEach { c ->
                    if (isHangulSyllable(c)) {
                        initial.append(toInitialConsonant(c))
                    } else {
                        initial.append(c)
                    }
                }
                // Returns "" when the text had no Hangul syllables, and matchesInitials then
                // compares every query character against the plain value.
                return if (initial.toString() == text) "" else initial.toString()
            } else return ""
        }

        private fun isHangulSyllable(c: Char): Boolean {
            // Hangul syllable unicode block : U+AC00-U+D7A3
            return ('\uAC00' <= c && c <= '\uD7A3')
        }

        private fun toInitialConsonant(c: Char): Char {
            // Each initial consonant covers 21 * 28 = 588 consecutive syllables, so an offset of
            // 1176 from U+AC00 gives index 1176 / 588 = 2.
            return initialConsonants[(c.toInt() - 0xAC00) / (21 * 28)]
        }

        /**
         * 19 entries in the order toInitialConsonant indexes them; matchesInitials also uses this
         * table to decide which query characters are initials.
         */
        private val initialConsonants = charArrayOf(
                '\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139', '\u3141',
                '\u3142', '\u3143', '\u3145', '\u3146', '\u3147', '\u3148', '\u3149',
                '\u314A', '\u314B', '\u314C', '\u314D', '\u314E'
        )
    }
}
