/*
 * Lists conversations, each row showing a title and a delete control. The selected conversation's
 * title uses the text colour and every other title uses the dim colour. Clicks pass the Chat id,
 * not the row position, to onOpen and onDelete.
 */
package com.quatalin.catgirl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/** 侧边栏会话列表：显示会话标题 + 选中高亮 + 删除 */
class ChatListAdapter(
    private val items: MutableList<Chat>,
    private val onOpen: (Int) -> Unit,
    private val onDelete: (Int) -> Unit,
) : RecyclerView.Adapter<ChatListAdapter.VH>() {

    /**
     * Compared with each Chat id at bind time, and null highlights nothing. Change it through
     * select so that rows are redrawn.
     */
    var selectedId: Int? = null

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.chatTitle)
        val del: TextView = v.findViewById(R.id.chatDel)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.title.text = c.title
        val sel = c.id == selectedId
        holder.title.setTextColor(ContextCompat.getColor(holder.title.context, if (sel) R.color.text else R.color.dim))
        // The listeners are set again on every bind because holders are reused, and each one
        // captures this row's id.
        holder.itemView.setOnClickListener { onOpen(c.id) }
        holder.del.setOnClickListener { onDelete(c.id) }
    }

    fun replace(list: List<Chat>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
    /**
     * The whole list is refreshed because the positions of the old and new highlighted rows are
     * not tracked.
     */
    fun select(selectedId: Int?) { this.selectedId = selectedId; notifyDataSetChanged() }
}
