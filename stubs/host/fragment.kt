/* Stand-in for androidx's DialogFragment and FragmentManager, which the host uses for its dialogs. */
package androidx.fragment.app

import standin.HostEvents

class FragmentManager

open class DialogFragment {
    fun show(manager: FragmentManager, tag: String?) = HostEvents.did("showed dialog fragment $tag")
}
