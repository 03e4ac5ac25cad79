/*
 * Shows a mutable list of Msg objects in a RecyclerView, with one item_msg row per message holding
 * a bubble and a time label. onBindViewHolder passes each message and the one before it to bind.
 * bind sets the text, takes the font size from Prefs, picks the side and background by role, and
 * decides whether the time label is shown. The adapter changes the list it was given in place and
 * notifies RecyclerView after each change. A streamed reply starts with addAssistantEmpty, which
 * returns the new row's index, and then grows through appendAssistant calls on that index.
 */
package com.quatalin.catgirl

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Date

/** 聊天消息列表：仅用户消息靠右其余靠左，间隔超过 5 分钟或跨天时显示时间胶囊 */
class ChatAdapter(private val items: MutableList<Msg>) : RecyclerView.Adapter<ChatAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val timeLabel: TextView = v.findViewById(R.id.timeLabel)
        val bubble: TextView = v.findViewById(R.id.bubble)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_msg, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The first row has no predecessor, so prev is null there and it always gets a time label.
        val prev = if (position > 0) items[position - 1] else null
        bind(holder, items[position], prev)
    }

    private fun bind(h: VH, m: Msg, prev: Msg?) {
        h.bubble.text = m.content
        h.bubble.textSize = Prefs.fontSize.toFloat()
        // The cast assumes the bubble's parent is a LinearLayout and throws otherwise. Gravity is
        // set in both branches because rows are recycled, so a reused view must drop the previous
        // message's alignment.
        val lp = h.bubble.layoutParams as LinearLayout.LayoutParams
        if (m.role == "user") {
            lp.gravity = Gravity.END
            h.bubble.setBackgroundResource(R.drawable.bg_bubble_user)
        } else {
            lp.gravity = Gravity.START
            h.bubble.setBackgroundResource(R.drawable.bg_bubble_ai)
        }
        // Assigning the params back makes the view apply the changed gravity.
        h.bubble.layoutParams = lp
        // Every branch sets the label's visibility explicitly, so a recycled row never keeps a
        // stale label.
        if (Prefs.showTime && m.ts > 0) {
            // Example: for messages at 10:00 and 10:04 on the same day, the gap is 240000 ms,
            // which is not over 300000, so no label is shown. For 10:00 and 10:06 the gap is
            // 360000 ms, so the label appears. A previous message with ts 0 also forces a label.
            val needTime = prev == null || prev.ts <= 0L ||
                (m.ts - prev.ts > 5 * 60 * 1000L) || !sameDay(prev.ts, m.ts)
            if (needTime) {
                h.timeLabel.text = timeText(m.ts); h.timeLabel.visibility = View.VISIBLE
            } else h.timeLabel.visibility = View.GONE
        } else h.timeLabel.visibility = View.GONE
    }

    /**
     * Compares year and day-of-year in the default time zone. Non-positive timestamps never count
     * as the same day.
     */
    private fun sameDay(a: Long, b: Long): Boolean {
        if (a <= 0 || b <= 0) return false
        val c1 = Calendar.getInstance(); c1.time = Date(a)
        val c2 = Calendar.getInstance(); c2.time = Date(b)
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
            c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }

    private fun timeText(ts: Long): String {
        val c = Calendar.getInstance(); c.time = Date(ts)
        val now = Calendar.getInstance()
        val hm = String.format("", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        // Subtracting one day-of-year rolls back into the previous year on 1 January, so the year
        // comparison below still matches.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val isToday = c.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        val isYesterday = c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        // Older messages add the month and day of month. Calendar.MONTH counts from 0, hence the
        // +1.
        return when {
            isToday -> "" + hm
            isYesterday -> "" + hm
            else -> "${c.get(Calendar.MONTH) + 1}" + "" + c.get(Calendar.DAY_OF_MONTH) + "" + hm
        }
    }

    /**
     * Copying first matters when the caller passes this adapter's own list: without the copy,
     * clear would empty it before addAll runs.
     */
    fun replace(list: List<Msg>) { val copy = list.toMutableList(); items.clear(); items.addAll(copy); notifyDataSetChanged() }
    fun addUser(text: String, ts: Long = System.currentTimeMillis()) { items.add(Msg("user", text, ts)); notifyItemInserted(items.size - 1) }
    /**
     * The returned index stays valid for appendAssistant until the list is replaced or shortened.
     */
    fun addAssistantEmpty(ts: Long = System.currentTimeMillis()): Int { items.add(Msg("assistant", "", ts)); notifyItemInserted(items.size - 1); return items.size - 1 }
    fun appendAssistant(index: Int, delta: String) {
        // Msg is immutable, so the row is replaced with a copy that carries the longer content.
        // Indices out of range, such as after replace shrank the list, are ignored.
        if (index in items.indices) { items[index] = items[index].copy(content = items[index].content + delta); notifyItemChanged(index) }
    }
}
