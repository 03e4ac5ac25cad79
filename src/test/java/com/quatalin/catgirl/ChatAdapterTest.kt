/*
 * Binds one fresh view holder per message and checks which side each bubble sits on and which
 * bubbles show a time.
 */
package com.quatalin.catgirl

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ChatAdapterTest : BackendTest() {
    private fun bind(msgs: List<Msg>): List<ChatAdapter.VH> {
        val adapter = ChatAdapter(msgs.toMutableList())
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        return msgs.indices.map { i -> adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, i) } }
    }

    @Test fun bubblesFollowRoleAndTimeGaps() {
        // Noon keeps offsets of a few minutes within today.
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        val min = 60_000L
        val msgs = listOf(Msg("user", "a", noon), Msg("assistant", "b", noon + min), Msg("user", "c", noon + 7 * min),
            Msg("assistant", "d", noon - 24 * 60 * min), Msg("assistant", "e"))
        val shown = bind(msgs)
        // a shows a time; b, one minute later, does not; c, six minutes after b, does; d, from a
        // day earlier, does; e, made without a time, does not.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE), shown.map { it.timeLabel.visibility })
        // User bubbles go to the end, assistant bubbles to the start.
        assertEquals(listOf(Gravity.END, Gravity.START, Gravity.END, Gravity.START, Gravity.START),
            shown.map { (it.bubble.layoutParams as LinearLayout.LayoutParams).gravity })
        Prefs.showTime = false
        assertEquals(List(5) { View.GONE }, bind(msgs).map { it.timeLabel.visibility })
    }
}
