/*
 * Shows a dialog where the user turns repetition on or off for a saved query and picks a
 * repetition type and interval, then passes the edited item to a callback. newInstance stores the
 * item and the callback in the arguments Bundle, and onCreateDialog reads the item back, inflates
 * the layout and fills two spinners whose positions map to enum values and minute counts through
 * the lazy lookup tables. Pressing OK writes the checkbox and spinner choices onto the item,
 * resets its result data and invokes the callback. The spinner fields are assigned inside the init
 * methods, so those must run before the checkbox listener or updateSpinnerStatus touches them.
 */
package com.calririx.torrenthunter.activities.fragments.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import java.io.Serializable

/**
 * Callback type for the edited item; newInstance casts it to Serializable so it can go into the
 * Bundle.
 */
private typealias QueryHistoryItemChangeHandlerFun = (queryHistoryItem: QueryHistoryItem) -> Unit

class QueryHistoryItemOptionsDialogFragment : DialogFragment() {
    private lateinit var queryHistoryItem: QueryHistoryItem
    private lateinit var cbIsRepeatable: CheckBox
    private lateinit var spinnerRepetitionType: Spinner
    private lateinit var spinnerRepetitionInterval: Spinner

    /**
     * Interval choices in minutes paired with display labels, built in the order they appear in
     * the spinner, so a spinner position indexes straight into this list; for example position 2
     * is 180 minutes, shown as "3 hours".
     */
    private val repetitionIntervals: List<Pair<Int, String>> by lazy { linkedMapOf(
        30 to "30 ${getString(R.string.minutes)}",
        60 to "1 ${getString(R.string.hour)}",
        180 to "3 ${getString(R.string.hours)}",
        360 to "6 ${getString(R.string.hours)}",
        720 to "12 ${getString(R.string.hours)}",
        24*60 to "1 ${getString(R.string.day)}"
    ).toList() }

    /**
     * Display label for each repetition type, built lazily because getString needs the fragment
     * attached to a context.
     */
    private val repetitionTypeMap by lazy {
        mapOf(
            QueryHistoryItem.QueryRepetitionType.UNTIL_SUCCESSFUL to getString(R.string.until_successful),
            QueryHistoryItem.QueryRepetitionType.INDEFINITE to getString(R.string.indefinite)
        )
    }
    /**
     * Label-to-type lookup used on save to turn the selected spinner text back into an enum; it
     * relies on every type having a distinct label.
     */
    private val reversedRepetitionTypeMap by lazy {
        repetitionTypeMap.map { it.value to it.key }.toMap()
    }
    private val repetitionTypes by lazy {
        // Spinner entries follow enum declaration order, so a spinner position equals the enum's
        // index in values(); the !! throws if a type has no label in repetitionTypeMap.
        QueryHistoryItem.QueryRepetitionType.values().map { repetitionTypeMap[it]!! }.toTypedArray()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Edits are made on the instance deserialized here, and that same instance is what the
        // callback receives.
        with(arguments!!) {
            queryHistoryItem = (getSerializable(ARG_QUERY_HISTORY_ITEM) as QueryHistoryItem)
        }

        val builder = AlertDialog.Builder(context!!)
        with(builder) {
            setTitle(getString(R.string.query_history_item_options_title, queryHistoryItem.rawQuery))

            // OK saves the changes; Cancel just dismisses, leaving the item untouched and the
            // callback uninvoked.
            setPositiveButton(android.R.string.ok) { _, _ -> saveQueryHistoryItemChanges() }
            setNegativeButton(android.R.string.cancel, null)

            val layoutInflater = LayoutInflater.from(context)
            val contentView = layoutInflater.inflate(R.layout.fragment_query_history_item_options, null, false)

            with(contentView) {
                val spinnerRepetitionType = findViewById<Spinner>(R.id.spinnerRepetitionType)
                initRepetitionTypeSpinner(spinnerRepetitionType)

                val spinnerRepetitionInterval = findViewById<Spinner>(R.id.spinnerRepetitionInterval)
                initRepetitionIntervalSpinner(spinnerRepetitionInterval)

                cbIsRepeatable = findViewById(R.id.cbIsRepeatable)
                cbIsRepeatable.setOnCheckedChangeListener { _, isChecked ->
                    updateSpinnerStatus(isChecked)
                }
                // Setting isChecked fires the listener only when the value changes, so the
                // explicit call below covers an item whose flag matches the checkbox default.
                cbIsRepeatable.isChecked = queryHistoryItem.isRepeatable
                updateSpinnerStatus(cbIsRepeatable.isChecked)
            }

            setView(contentView)
        }

        return builder.create()
    }

    private fun updateSpinnerStatus(isEnabled: Boolean) {
        spinnerRepetitionType.isEnabled = isEnabled
        spinnerRepetitionInterval.isEnabled = isEnabled
    }

    private fun initRepetitionTypeSpinner(spinnerRepetitionType: Spinner) {
        this@QueryHistoryItemOptionsDialogFragment.spinnerRepetitionType = spinnerRepetitionType

        with(spinnerRepetitionType) {
            with(getSpinnerAdapter()) {
                addAll(*repetitionTypes)
                adapter = this
            }

            // With no stored type the spinner stays on its first entry.
            if (queryHistoryItem.repetitionType != null) {
                val selectedIndex = QueryHistoryItem.QueryRepetitionType.values()
                    .indexOf(queryHistoryItem.repetitionType)
                setSelection(selectedIndex)
            }
        }
    }

    private fun initRepetitionIntervalSpinner(spinnerRepetitionInterval: Spinner) {
        this@QueryHistoryItemOptionsDialogFragment.spinnerRepetitionInterval = spinnerRepetitionInterval

        with(spinnerRepetitionInterval) {
            with(getSpinnerAdapter()) {
                addAll(repetitionIntervals.map { it.second })
                adapter = this
            }

            if (queryHistoryItem.repetitionInterval != null) {
                // Matches by minute count, so a stored 360 selects the "6 hours" entry at position
                // 3.
                val selectedIndex = repetitionIntervals.indexOfFirst {
                    it.first == queryHistoryItem.repetitionInterval
                }
                setSelection(selectedIndex)
            }
        }
    }

    /**
     * Each call builds a fresh, empty adapter using the platform's standard spinner item and
     * dropdown layouts.
     */
    private fun getSpinnerAdapter(): ArrayAdapter<String> {
        return ArrayAdapter<String>(
            context!!,
            android.R.layout.simple_spinner_item
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    }

    private fun saveQueryHistoryItemChanges() {
        queryHistoryItem.isRepeatable = cbIsRepeatable.isChecked
        if (queryHistoryItem.isRepeatable) {
            // The selected position indexes repetitionIntervals directly because the adapter was
            // filled from that list in the same order.
            val selectedIntervalIndex = spinnerRepetitionInterval.selectedItemPosition
            queryHistoryItem.repetitionInterval = repetitionIntervals[selectedIntervalIndex].first

            val repetitionType = spinnerRepetitionType.selectedItem.toString()
            queryHistoryItem.repetitionType = reversedRepetitionTypeMap[repetitionType]
        } else {
            // Non-repeatable items carry no type or interval, matching the null checks that leave
            // the spinners on their defaults when the dialog is reopened.
            queryHistoryItem.repetitionType = null
            queryHistoryItem.repetitionInterval = null
        }

        // Result data is reset on every save, even when no setting changed.
        queryHistoryItem.resetResultData()

        with(arguments!!) {
            // The callback is read from the same Bundle that newInstance filled.
            val queryHistoryItemChangeHandler =
                (getSerializable(ARG_QUERY_HISTORY_ITEM_CHANGE_HANDLER) as QueryHistoryItemChangeHandlerFun)
            queryHistoryItemChangeHandler.invoke(queryHistoryItem)
        }
    }

    companion object {
        private const val ARG_QUERY_HISTORY_ITEM = "arg_query_history_item"
        private const val ARG_QUERY_HISTORY_ITEM_CHANGE_HANDLER = "arg_query_history_item_change_handler"

        /**
         * Builds the dialog with its item and callback stored as arguments.
         */
        fun newInstance(
            queryHistoryItem: QueryHistoryItem,
            queryHistoryItemChangeHandler: QueryHistoryItemChangeHandlerFun
        ): DialogFragment =
            QueryHistoryItemOptionsDialogFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_QUERY_HISTORY_ITEM, queryHistoryItem)
                    putSerializable(ARG_QUERY_HISTORY_ITEM_CHANGE_HANDLER, queryHistoryItemChangeHandler as Serializable)
                }
            }
    }
}
