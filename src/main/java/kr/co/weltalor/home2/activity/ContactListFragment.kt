/*
 * Fragment that lists the given contacts in a vertical RecyclerView through a ContactAdapter and
 * gives its host filtering and refresh. The adapter exists only after onCreateView, so calling
 * filterContacts or notifyContactsChanged before then throws UninitializedPropertyAccessException.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.oval.R

/**
 * The lint check is suppressed because the data comes through constructor parameters instead of an
 * arguments Bundle.
 */
@SuppressLint("ValidFragment")
class ContactListFragment(private val multiSelect: Boolean, private val contacts: ArrayList<Contact>,
                          private val listener: SendKeyShareActivity.ContactSelectionListener) : Fragment() {

    private lateinit var contactAdapter: ContactAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.fragment_send_key_contacts, container, false) as ViewGroup

        // The host activity must be a SendKeyShareActivity; the adapter shares this fragment's
        // contacts list and listener.
        contactAdapter = ContactAdapter(activity as SendKeyShareActivity,
            contacts, listener)
        val recyclerView = view.findViewById<RecyclerView>(ResourceIds.ViewIds.recycler_contacts).apply {
            layoutManager = LinearLayoutManager(activity as SendKeyShareActivity) // use a linear layout manager
            layoutManager?.isItemPrefetchEnabled = true
        }

        recyclerView.adapter = contactAdapter

        return view
    }

    fun filterContacts(contactName: CharSequence?) {
        // Goes to the adapter's single ContactFilter; Filter.filter works asynchronously, so the
        // list updates after this call returns.
        contactAdapter.getFilter().filter(contactName)
    }

    fun notifyContactsChanged() {
        contactAdapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
