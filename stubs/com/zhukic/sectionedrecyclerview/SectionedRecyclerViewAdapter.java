// Stand-in for Sectioned RecyclerView's SectionedRecyclerViewAdapter, which
// KeyHistorySectionAdapter extends: items are split into sections, each shown as a subheader row
// followed by its items while the section is expanded. The subclass gives
// onCreateItemViewHolder / onBindItemViewHolder to create and bind item rows,
// onCreateSubheaderViewHolder / onBindSubheaderViewHolder to create and bind subheaders (the
// position given is the section's first item), getItemSize() = the item count, and
// onPlaceSubheaderBetweenItems(p) = whether a new section starts after item p.
package com.zhukic.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SectionedRecyclerViewAdapter<SH extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SUBHEADER = 1;
    /** First item of each section; rebuilt when the data set changes. */
    private List<Integer> sectionStarts;
    private final Set<Integer> collapsed = new HashSet<>();

    protected SectionedRecyclerViewAdapter() {
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                sectionStarts = null;
            }
        });
    }

    public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindItemViewHolder(VH holder, int itemPosition);

    public abstract SH onCreateSubheaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindSubheaderViewHolder(SH holder, int itemPosition);

    public abstract int getItemSize();

    public abstract boolean onPlaceSubheaderBetweenItems(int itemPosition);

    public boolean isSectionExpanded(int section) {
        return section >= 0 && section < sections().size() && !collapsed.contains(section);
    }

    /** The section shown at adapterPosition (its subheader or one of its items); -1 for none. */
    public int getSectionIndex(int adapterPosition) {
        int row = 0;
        for (int section = 0; section < sections().size(); section++) {
            row += 1 + (isSectionExpanded(section) ? sectionSize(section) : 0);
            if (adapterPosition >= 0 && adapterPosition < row) return section;
        }
        return -1;
    }

    public void collapseSection(int section) {
        if (!isSectionExpanded(section)) return;
        collapsed.add(section);
        notifyItemChanged(subheaderRow(section));
        notifyItemRangeRemoved(subheaderRow(section) + 1, sectionSize(section));
    }

    public void expandSection(int section) {
        if (section < 0 || section >= sections().size() || isSectionExpanded(section)) return;
        collapsed.remove(section);
        notifyItemChanged(subheaderRow(section));
        notifyItemRangeInserted(subheaderRow(section) + 1, sectionSize(section));
    }

    @Override
    public int getItemCount() {
        int rows = 0;
        for (int section = 0; section < sections().size(); section++) {
            rows += 1 + (isSectionExpanded(section) ? sectionSize(section) : 0);
        }
        return rows;
    }

    @Override
    public int getItemViewType(int adapterPosition) {
        return itemAt(adapterPosition) < 0 ? TYPE_SUBHEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_SUBHEADER
                ? onCreateSubheaderViewHolder(parent, viewType) : onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int adapterPosition) {
        int item = itemAt(adapterPosition);
        if (item < 0) {
            onBindSubheaderViewHolder((SH) holder, sections().get(getSectionIndex(adapterPosition)));
        } else {
            onBindItemViewHolder((VH) holder, item);
        }
    }

    /** The item shown at adapterPosition, or -1 when that row is a subheader. */
    private int itemAt(int adapterPosition) {
        int section = getSectionIndex(adapterPosition);
        int offset = adapterPosition - subheaderRow(section);
        return offset == 0 ? -1 : sections().get(section) + offset - 1;
    }

    private int subheaderRow(int section) {
        int row = 0;
        for (int s = 0; s < section; s++) row += 1 + (isSectionExpanded(s) ? sectionSize(s) : 0);
        return row;
    }

    private int sectionSize(int section) {
        List<Integer> starts = sections();
        int end = section + 1 < starts.size() ? starts.get(section + 1) : getItemSize();
        return end - starts.get(section);
    }

    private List<Integer> sections() {
        if (sectionStarts == null) {
            sectionStarts = new ArrayList<>();
            int size = getItemSize();
            for (int item = 0; item < size; item++) {
                if (item == 0 || onPlaceSubheaderBetweenItems(item - 1)) sectionStarts.add(item);
            }
        }
        return sectionStarts;
    }
}
