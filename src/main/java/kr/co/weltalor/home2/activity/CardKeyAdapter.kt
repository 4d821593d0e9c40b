/*
 * Shows a list of integer card-key ids in a RecyclerView, with one row per id that displays the
 * number and has a delete button. Every delete button shares the single listener passed in. The
 * row's id is stored as the button's tag so that listener can tell which id was pressed.
 * updateItems swaps in a whole new list and redraws every row.
 */
package kr.co.weltalor.home2.activity

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kr.co.weltalor.home2.oval.R

class CardKeyAdapter(private val context: Context,
                     private var items: ArrayList<Int>,
                     private val onClickListener: View.OnClickListener)
    : RecyclerView.Adapter<CardKeyAdapter.CardKeyViewHolder>() {

    class CardKeyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    fun updateItems(update: ArrayList<Int>) {
        items = update
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardKeyViewHolder {
        return CardKeyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_keyfop, parent, false)).also {
            it.itemView.findViewById<ConstraintLayout>(R.id.button_delete).setOnClickListener(onClickListener)
        }
    }

    override fun onBindViewHolder(holder: CardKeyViewHolder, position: Int) {
        items[position].also {
            holder.itemView.findViewById<TextView>(R.id.text_keyfop_id).text = it.toString()
            // This runs again each time a holder is reused, so the tag always matches the id
            // currently shown in that row.
            holder.itemView.findViewById<ConstraintLayout>(R.id.button_delete).tag = it
        }
    }
}
