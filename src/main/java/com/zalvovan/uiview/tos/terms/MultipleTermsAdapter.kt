/*
 * Shows the dialog's terms as a list of check box rows. Each toggle writes straight into the bound
 * TermsData, so the dialog reads the player's choices back from items rather than from the views.
 */
package com.zalvovan.uiview.tos.terms

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.zalvovan.termsofservice.R

/**
 * One row per term: a check box with the term's title that sets its checked flag.
 */
class MultipleTermsAdapter(private val dialog: MultipleTermsDialog) :
    RecyclerView.Adapter<MultipleTermsAdapter.ViewHolder>() {

    var items: List<TermsData> = emptyList()
        private set

    class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    fun submitList(list: List<TermsData>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(dialog.layoutInflater.inflate(R.layout.nm_tos_multiple_item, parent, false) as CheckBox)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val termsData = items[position]
        // Cleared before isChecked is set, so a recycled row's old listener cannot write this
        // item's state into the item it showed before.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = termsData.title
        holder.checkBox.isChecked = termsData.checked
        holder.checkBox.setOnCheckedChangeListener { _, isChecked -> termsData.checked = isChecked }
    }
}
