/*
 * Horizontal layout manager for the template pager. Each time the recycler asks whether it can
 * scroll, it decides whether swiping between pages is allowed and enables or disables the dialog's
 * template label to match.
 */
package com.obtenor.draw.dialog

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.obtenor.draw.views.adapter.WrapContentLinearLayoutManager
import com.obtenor.paint.core.PanelManager
import com.obtenor.paint.gson.NoteInfo

class TemplateLayoutManager(
        context: Context,
        private val dialog: BackgroundSettingsDialog,
        private val manager: PanelManager
) : WrapContentLinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
    override fun canScrollHorizontally(): Boolean {
        // With no page being handled, the base layout manager decides.
        val page = dialog.handlePage ?: return super.canScrollHorizontally()
        val originPagePdf = manager.isOriginalPdfPage(page)

        // Missing pro access or template editing blocks scrolling before the page-mode and PDF
        // checks run.
        if (!manager.canUseProFeature() || manager.workMode == PanelManager.WorkMode.templateEditing) {
            dialog.tvTemplate?.isEnabled = false
            return false
        }

        //处于滑动模式，不允许更新页面
        if (!manager.isFixedPageMode()) {
            dialog.tvTemplate?.isEnabled = false
            return false
        }

        //pdf页面无法更换模版
        if (page.isPdfBased() && originPagePdf) {
            dialog.tvTemplate?.isEnabled = false
            return false
        }

        //除了Doc类型的文档，允许滑动PDF模版
        if (manager.noteInfo.type != NoteInfo.NoteType.document) {
            dialog.tvTemplate?.isEnabled = true
            return true
        }

        //Doc类型的文档不允许滑动PDF模版
        dialog.tvTemplate?.isEnabled = !page.isPdfBased() || !originPagePdf

        return super.canScrollHorizontally()
    }
}
