/*
 * Builds and edits one row of a table-of-contents tree for a note's PDF catalog, with each row
 * bound to a PdfCatalog entry and its TreeNode. createNodeView inflates the row and must run
 * before anything else, since it sets the node, title and expand-icon fields that the other
 * methods use. Child rows are built lazily from each entry's kids list when a row is first
 * expanded or gets a new child. Adding, moving, editing and deleting entries change both the
 * PdfCatalog data and the tree view, then persist the note through CatalogManager.saveCatalog.
 * Drag and drop is coordinated through PadActivity: a touch-down records the dragged holder there,
 * and each row's drag listener reads it back to collapse, highlight, autoscroll and re-parent
 * entries.
 */
package com.obtenor.draw.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.PadActivity;
import com.obtenor.draw.PadActivity2Kt;
import com.obtenor.draw.R;
import com.obtenor.draw.catalog.CatalogAddDialog;
import com.obtenor.draw.catalog.CatalogManager;
import com.obtenor.draw.dialog.DialogUtils;
import com.obtenor.draw.sensors.SensorsCollection;
import com.obtenor.paint.core.Note;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.PdfCatalog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * View holder for one catalog entry; the methods that act on the whole tree keep the PdfCatalog
 * kids lists and the AndroidTreeView children in the same order.
 */
public class CatagoryTreeItem extends TreeNode.BaseNodeViewHolder<PdfCatalog> {
    /**
     * Tree view shared by every holder; new TreeNodes are bound to it through
     * PadActivity2Kt.bindViewHolder.
     */
    private AndroidTreeView androidTreeView = null;
    private TreeNode node;
    private SvgView expand;
    private ViewGroup mView = null;
    private TextView tvTitle;
    /**
     * Set by initDrag and showCatalogMenu from BaseActivity.getPanelManager(); it stays null when
     * no panel is open.
     */
    private PanelManager manager = null;

    private View.OnDragListener dragListener;
    /**
     * Screen position of the catalog container, captured at DRAG_STARTED and used by the
     * autoscroll checks.
     */
    private final int[] svLocation = new int[2];
    /**
     * Visible rect of the catalog container; its bottom marks the lower autoscroll edge.
     */
    private final Rect svRect = new Rect();
    /**
     * First child of the catalog container, kept only when it is a ScrollView.
     */
    private ScrollView scrollView;

    public CatagoryTreeItem(AndroidTreeView androidTreeView, Context context) {
        super(context);
        this.androidTreeView = androidTreeView;
    }

    /**
     * Appends catalog as the last kid of root and shows it as the last child of parent, expanding
     * parent so the new row is visible.
     */
    private void addCatalog(PdfCatalog root, PdfCatalog catalog, TreeNode parent, PanelManager manager) {
        // Builds any not-yet-created child rows before the new entry goes into kids; otherwise
        // addNode would also create a row for the new entry and a second row would be added below.
        if (parent.getChildren().size() == 0 && !root.kids.isEmpty()) {
            addNode(parent);
        }
        root.kids.add(root.kids.size(), catalog);
        TreeNode treeNode = PadActivity2Kt.bindViewHolder(new TreeNode(catalog), androidTreeView, context);
        // Builds rows for the new entry's own descendants, which matters when a dragged entry with
        // kids is moved here.
        addNode(treeNode);
        androidTreeView.addNode(parent, treeNode);
        // The expand icon belongs to this holder, so parent must be the node this row shows.
        if (expand.getVisibility() == View.GONE) {
            expand.setVisibility(View.VISIBLE);
        }
        if (!parent.isExpanded()) {
            androidTreeView.expandNode(parent);
            expand.setVectorDrawable(R.drawable.ic_catalog_down);
        }
        CatalogManager.saveCatalog(manager.getNote());
    }

    /**
     * Recursively creates and attaches rows for every kid below parent, in kids order. It does not
     * check for existing rows, so callers only use it on nodes without children.
     */
    private void addNode(TreeNode parent) {
        PdfCatalog parentC = (PdfCatalog) parent.getValue();
        for (int i = 0; i < parentC.kids.size(); i++) {
            PdfCatalog sub = parentC.kids.get(i);
            TreeNode child = PadActivity2Kt.bindViewHolder(new TreeNode(sub), androidTreeView, this.context);
            androidTreeView.addNode(parent, child);
            addNode(child);
        }
    }

    /**
     * Inserts c's catalog at index i among the siblings of treenode, in both the data and the
     * view. AndroidTreeView only appends, so children from i onward are removed, the new row is
     * added, and they are re-added. Example: children A,B,C with i=1 become A,X,B,C.
     */
    private void addNodeAt(TreeNode treenode, TreeNode c, int i, PanelManager manager) {
        List<TreeNode> nodes = new ArrayList<>();

        TreeNode parent = treenode.getParent();
        PdfCatalog catalog1 = (PdfCatalog) parent.getValue();
        PdfCatalog catalog2 = (PdfCatalog) c.getValue();
        catalog1.kids.add(i, catalog2);
        // Copies the affected children first, because removeNode changes the parent's child list
        // while the loop runs.
        for (int i1 = i; i1 < parent.getChildren().size(); i1++) {
            TreeNode n = parent.getChildren().get(i1);
            nodes.add(n);
        }
        for (int i1 = 0; i1 < nodes.size(); i1++) {
            TreeNode n = nodes.get(i1);
            androidTreeView.removeNode(n);
        }
        // A fresh TreeNode is built for the catalog, and its subtree is rebuilt by addNode; c is
        // used only for its value.
        TreeNode tnode = PadActivity2Kt.bindViewHolder(new TreeNode(catalog2), androidTreeView, this.context);
        addNode(tnode);
        androidTreeView.addNode(parent, tnode);
        for (int i1 = 0; i1 < nodes.size(); i1++) {
            TreeNode n = nodes.get(i1);
            androidTreeView.addNode(parent, n);
        }
        CatalogManager.saveCatalog(manager.getNote());
    }


    @Override
    public View createNodeView(TreeNode node, PdfCatalog value) {
        this.node = node;
        mView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.catagory_tree, null, false);
        tvTitle = mView.findViewById(R.id.value);
        String title = value.title;

        StringBuilder sb = new StringBuilder(title);
        View ll_expand = mView.findViewById(R.id.ll_expand);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_expand.getLayoutParams();
        // Indents by half a tools icon per level past the first; a level-3 row moves right by 2 ×
        // 0.5 = one full icon size.
        for (int i = 1; i < node.getLevel(); i++) {
            layoutParams.leftMargin = (int) (layoutParams.leftMargin + 0.5f * context.getResources().getDimension(R.dimen.tools_icon_size));
        }
        ll_expand.setLayoutParams(layoutParams);
        tvTitle.setText(sb);

        expand = mView.findViewById(R.id.expand);
        // A leaf entry shows no expand icon; addCatalog shows it again once a child is added.
        if (value.kids.isEmpty()) {
            expand.setVisibility(View.GONE);
        } else {
            expand.setVisibility(View.VISIBLE);
        }
        expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (node.isExpanded()) {
                    expand.setVectorDrawable(R.drawable.ic_catalog_right);
                    androidTreeView.collapseNode(node);
                } else {
                    PdfCatalog catalog = (PdfCatalog) node.getValue();
                    int size = node.getChildren().size();
                    int length = catalog.kids.size();
                    // First expansion: rows for kids are created here, only if none exist yet.
                    if (size == 0 && length != 0) {
                        addNode(node);
                    }
                    expand.setVectorDrawable(R.drawable.ic_catalog_down);
                    androidTreeView.expandNode(node);
                }
            }
        });
        PadActivity activity = (PadActivity) context;
        SvgView sv_item = mView.findViewById(R.id.sv_catalog_action);
        sv_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCatalogDialog(v, value, mView, node);

            }
        });
        // Records this holder as PadActivity's drag item on touch-down. Returning false leaves the
        // touch free for clicks and the drag start.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    PadActivity activity = (PadActivity) context;
                    activity.setDragItem(CatagoryTreeItem.this);
                }
                return false;
            }
        });
        // The drag listener is created only when a panel manager exists, so a row built without
        // one never accepts drops.
        initDrag();
        if (this.dragListener != null) {
            mView.setOnDragListener(dragListener);
        }
        return mView;
    }

    /**
     * Creates the drag listener for this row. It returns true for every event so the row keeps
     * receiving later events of the drag.
     */
    private void initDrag() {
        manager = BaseActivity.getPanelManager();
        if (manager == null) {
            return;
        }
        PadActivity activity = (PadActivity) context;
        // Title of this item as it was when the drag entered it
        final String[] name = {""};
        dragListener = (v, event) -> {
            int height = 0;
            switch (event.getAction()) {
                // Delivered to every listening row. Collapses the dragged row's node so its
                // descendants are hidden for the drag, and captures the container geometry for
                // autoscroll.
                case DragEvent.ACTION_DRAG_STARTED:
                    CatagoryTreeItem item = activity.getDragItem();
                    // With no recorded drag item, nothing is collapsed and the container geometry
                    // is not captured.
                    if (item == null) {
                        return true;
                    }
                    if (item.node.isExpanded()) {
                        item.expand.setVectorDrawable(R.drawable.ic_catalog_right);
                        androidTreeView.collapseNode(item.node);
                    }
                    ViewGroup parent = activity.findViewById(R.id.catagory);
                    parent.getLocationOnScreen(svLocation);
                    parent.getLocalVisibleRect(svRect);
                    View child_view = parent.getChildAt(0);
                    if (child_view instanceof ScrollView) {
                        scrollView = (ScrollView) child_view;
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    name[0] = tvTitle.getText().toString();
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Middle half: drop as child; top/bottom quarter: drop as sibling above/below
                    height = v.getHeight();
                    String text;
                    if (event.getY() > 0.25 * height && event.getY() < 0.75 * height) {
                        v.setBackgroundColor(activity.getColor(R.color.app_color));
                        text = "→" + name[0];
                    } else if (event.getY() < 0.25 * height) {
                        v.setBackgroundColor(activity.getColor(R.color.highlight_color));
                        text = "↑" + name[0];
                    } else if (event.getY() > 0.75 * height) {
                        v.setBackgroundColor(activity.getColor(R.color.highlight_color));
                        text = "↓" + name[0];
                    } else {
                        text = "";
                    }
                    tvTitle.setText(text);

                    //Autoscroll
                    int[] viewlcoation = new int[2];
                    v.getLocationOnScreen(viewlcoation);
                    // Scrolls up by a tenth of the row height per location event while the row's
                    // top is within half a row of the container's top; an 80-pixel row scrolls 8
                    // pixels each step.
                    if (viewlcoation[1] <= svLocation[1] + v.getHeight() / 2) {
                        if (scrollView != null) {
                            scrollView.smoothScrollBy(0, -v.getHeight() / 10);
                        }
                    }
                    // The list scrolls down by the same step while the hovered row's bottom is
                    // within half a row of the container's bottom.
                    if (viewlcoation[1] + v.getHeight() >= svLocation[1] + svRect.bottom - v.getHeight() / 2) {
                        if (scrollView != null) {
                            scrollView.smoothScrollBy(0, v.getHeight() / 10);
                        }
                    }
                    break;
                // Leaving the row clears the highlight and puts back the saved title.
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(Color.TRANSPARENT);
                    tvTitle.setText(name[0]);
                    break;
                // Drop handling reuses the hover zones but counts the exact 0.25 and 0.75
                // boundaries as sibling drops.
                case DragEvent.ACTION_DROP:
                    v.setBackgroundColor(Color.TRANSPARENT);
                    tvTitle.setText(name[0]);
                    height = v.getHeight();
                    CatagoryTreeItem dragItem = activity.getDragItem();
                    TreeNode p = dragItem.node;
                    // Dropping onto itself or onto one of its direct children is ignored.
                    if (p.getChildren().contains(node)) {
                        return true;
                    }
                    if (node == p) {
                        return true;
                    }
                    PdfCatalog draggedCatalog = (PdfCatalog) p.getValue();
                    PdfCatalog catalog = (PdfCatalog) node.getValue();
                    if (event.getY() <= 0.25 * height || event.getY() >= 0.75 * height) {
                        // The dragged node is removed before the target index is read. Example:
                        // siblings A,B,C with A dropped below C gives B,C, C at index 1, position
                        // 2, so the result is B,C,A.
                        removeNode(p, manager.getNote());
                        int position = node.getParent().getChildren().indexOf(node);
                        if (event.getY() > 0.75 * height) {
                            position++;
                        }
                        addNodeAt(node, p, position, manager);

                    } else {
                        // In the middle half the dragged catalog is attached as the
                        // target's last child before being detached from its old parent. A new
                        // node is built for it.
                        addCatalog(catalog, draggedCatalog, node, manager);
                        removeNode(p, manager.getNote());
                    }
                    break;
            }
            return true;
        };
    }

    /**
     * Creates a new catalog entry and inserts it directly after node among its siblings; sn is not
     * used.
     */
    private void addSibling(TreeNode node, String content, int sn, String pageId) {
        PdfCatalog p = new PdfCatalog();
        p.title = content;
        p.pageId = pageId;
        int position = node.getParent().getChildren().indexOf(node);
        addNodeAt(node, new TreeNode(p), position + 1, manager);

    }

    /**
     * Creates a new catalog entry and appends it as the last child of parent and node.
     */
    private void addChild(PdfCatalog parent, TreeNode node, String content, int sn, String pageId) {
        PdfCatalog child = new PdfCatalog();
        child.title = content;
        child.pageId = pageId;
        addCatalog(parent, child, node, manager);
    }

    /**
     * Detaches node's catalog from its parent's kids by equality (List.remove removes the first
     * equal element), removes the row and saves.
     */
    private void removeNode(TreeNode node, Note note) {
        TreeNode p = node.getParent();
        PdfCatalog pcata = (PdfCatalog) p.getValue();
        PdfCatalog current = (PdfCatalog) node.getValue();
        pcata.kids.remove(current);
        androidTreeView.removeNode(node);
        CatalogManager.saveCatalog(note);
        // An emptied root clears the active note's catalog, saves again and refreshes the panel;
        // an emptied inner parent only hides its expand icon.
        if (p.getChildren().size() == 0) {
            if (p.isRoot()) {
                BaseActivity.getActivatedPanelManager().getNote().catalog = null;
                CatalogManager.saveCatalog(note);
                ((PadActivity) context).catalogRefresh();
            } else {
                CatagoryTreeItem viewHolder = (CatagoryTreeItem) p.getViewHolder();
                viewHolder.expand.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the add dialog in edit mode; confirming rewrites title and pageId in place and saves.
     * The title stays selected while the dialog is open.
     */
    private void editCatalog(PdfCatalog value, PanelManager manager) {
        CatalogAddDialog dialog = new CatalogAddDialog(manager, manager.getContext());
        dialog.setOnConfirmClickedListener((content, pageNum, pageId) -> {
            if (tvTitle != null) tvTitle.setText(content);
            value.title = content;
            value.pageId = pageId;
            CatalogManager.saveCatalog(this.manager.getNote());
        });
        DialogInterface.OnDismissListener dismissListener = dialogInterface -> tvTitle.setSelected(false);
        dialog.setOnDismissListener(dismissListener);
        tvTitle.setSelected(true);
        dialog.showEdit(value);
    }

    /**
     * Popup-menu form of the same five actions as showCatalogDialog. It re-reads the panel manager
     * and shows nothing when none is open.
     */
    private void showCatalogMenu(View v, PdfCatalog value, TreeNode node) {
        PopupMenu popupMenu = new PopupMenu(context, v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.catalog, popupMenu.getMenu());
        manager = BaseActivity.getPanelManager();
        if (manager == null) {
            return;
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each click still reports the item to the analytics helper, including when no
                // manager is set.
                if (manager == null) {
                    SensorsDataAutoTrackHelper.trackMenuItem(item);
                    return false;
                }
                switch (item.getItemId()) {
                    case R.id.create_catalog:
                        // Reports an analytics event, then adds a sibling after this row once the
                        // dialog is confirmed.
                        SensorsCollection.Companion.eventMenuItemClick("新建同级目录");
                        CatalogAddDialog dialog = new CatalogAddDialog(manager, context);
                        dialog.setOnConfirmClickedListener((content, pageNum, pageId) -> addSibling(node, content, pageNum, pageId));
                        dialog.show();
                        break;
                    case R.id.create_sub_catalog:
                        SensorsCollection.Companion.eventMenuItemClick("新建子目录");
                        dialog = new CatalogAddDialog(manager, context);
                        dialog.setOnConfirmClickedListener((content, pageNum, pageId) -> addChild(value, node, content, pageNum, pageId));
                        dialog.show();
                        break;
                    case R.id.edit_catalog:
                        editCatalog(value, manager);
                        break;
                    case R.id.delete_catalog:
                        deleteCatalog(node, false, manager);
                        break;
                    case R.id.delete_all:
                        deleteCatalog(null, true, manager);
                        break;
                    default:
                }
                SensorsDataAutoTrackHelper.trackMenuItem(item);
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Shows the action panel for this row through DialogUtils. Each button dismisses the panel
     * before opening the next dialog or running the delete.
     */
    private void showCatalogDialog(View v, PdfCatalog value, ViewGroup mView, TreeNode node) {
        ViewGroup popupView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.catagory_new_layout, mView, false);
        Dialog catalogDialog = DialogUtils.showDialogs((PadActivity) context, popupView, mView, true, dialog1 -> dialog1.dismiss());
        catalogDialog.show();


        View createCatalog = popupView.findViewById(R.id.create_catalog);
        View createSubCatalog = popupView.findViewById(R.id.create_sub_catalog);
        View editCatalog = popupView.findViewById(R.id.edit_catalog);
        View deleteCatalog = popupView.findViewById(R.id.delete_catalog);
        View deleteAll = popupView.findViewById(R.id.delete_all);
        createCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catalogDialog.dismiss();
                CatalogAddDialog dialog = new CatalogAddDialog(manager, context);
                dialog.setOnConfirmClickedListener((content, pageNum, pageId) -> addSibling(node, content, pageNum, pageId));
                dialog.show();
            }
        });
        createSubCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catalogDialog.dismiss();
                SensorsCollection.Companion.eventMenuItemClick("新建子目录");
                CatalogAddDialog dialog = new CatalogAddDialog(manager, context);
                dialog.setOnConfirmClickedListener((content, pageNum, pageId) -> addChild(value, node, content, pageNum, pageId));
                dialog.show();
            }
        });
        editCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catalogDialog.dismiss();
                editCatalog(value, manager);
            }
        });
        deleteCatalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catalogDialog.dismiss();
                deleteCatalog(node, false, manager);
            }
        });
        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                catalogDialog.dismiss();
                deleteCatalog(null, true, manager);

            }
        });
    }

    /**
     * Asks for confirmation, then deletes either one entry or the whole catalog.
     */
    private void deleteCatalog(TreeNode node, Boolean all, PanelManager manager) {
        PadActivity activity = (PadActivity) context;
        MessageDialog dialog = new MessageDialog(context);
        if (all) {
            dialog.setMessage(context.getString(R.string.bg_delete_all));
        } else {
            dialog.setMessage(context.getString(R.string.bg_delete));
        }
        dialog.setButtonLeftOnClickListener(R.string.cancel, v -> {
            dialog.dismiss();
        });
        dialog.setButtonRightOnClickListener(R.string.confirm, v -> {
            if (all) {
                // Deleting all empties the root's kids instead of dropping the root, saves,
                // removes the catalog file at the note's pdfInfo path if it exists, and refreshes.
                manager.getNote().catalog.kids.clear();
                CatalogManager.saveCatalog(manager.getNote());
                File file = new File(manager.getNote().pdfInfo.getPdfCatalog());
                if (file.exists()) {
                    file.delete();
                }
                activity.catalogRefresh();

            } else {
                // A single delete goes through removeNode with the holder's own manager field, so
                // the parent's icon or the root is updated as well.
                removeNode(node, this.manager.getNote());
            }
            dialog.dismiss();
        });
        dialog.show();
    }
}
