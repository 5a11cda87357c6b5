/*
 * Keeps two tab labels in step with the template pager. When scrolling comes to rest, a first
 * visible item of 0 activates the paper-style label and 1 activates the dialog's template label.
 */
package com.obtenor.draw.dialog

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class PaperStyleScrollListener(
        private val isScrolling: Ref.BooleanRef,
        private val llm: TemplateLayoutManager,
        private val tvPaperStyle: TextView?,
        private val dialog: BackgroundSettingsDialog
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                // The labels change only while isScrolling is set. The flag is shared through a
                // Ref box and is set again on every idle and drag state.
                if (isScrolling.element) {
                    when (llm.findFirstVisibleItemPosition()) {
                        0 -> {
                            tvPaperStyle?.isActivated = true
                            dialog.tvTemplate?.isActivated = false
                        }
                        1 -> {
                            tvPaperStyle?.isActivated = false
                            dialog.tvTemplate?.isActivated = true
                        }
                    }
                }
                isScrolling.element = true
            }
            RecyclerView.SCROLL_STATE_DRAGGING -> {
                isScrolling.element = true
            }
        }
    }
}
