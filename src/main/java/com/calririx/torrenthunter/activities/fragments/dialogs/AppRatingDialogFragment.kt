package com.calririx.torrenthunter.activities.fragments.dialogs

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calririx.torrenthunter.R

class AppRatingDialogFragment: DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // context!! throws if the fragment is not attached to a host.
        val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(context!!)

        dialogBuilder.setTitle(R.string.app_rating_dialog_title)
        dialogBuilder.setMessage(R.string.app_rating_dialog_content)
        dialogBuilder.setPositiveButton(android.R.string.yes) { _, _ ->
            startAppStoreChooser()
        }
        dialogBuilder.setNegativeButton(android.R.string.no, null)
        dialogBuilder.setCancelable(false)

        return dialogBuilder.create()
    }

    private fun startAppStoreChooser() {
        val intent = Intent()

        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse("market://details?id=" + activity!!.packageName)

        startActivity(Intent.createChooser(
            intent, getString(R.string.app_rating_app_store_chooser_title)))
    }

    companion object {
        fun newInstance(): AppRatingDialogFragment {
            return AppRatingDialogFragment()
        }
    }
}
