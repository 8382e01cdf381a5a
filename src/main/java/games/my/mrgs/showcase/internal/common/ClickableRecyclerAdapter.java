/*
 * Base RecyclerView adapter that attaches a click handler to each row it binds and reports the
 * row's position to one settable listener.
 */
package games.my.mrgs.showcase.internal.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose items report clicks by position; subclasses call super.onBindViewHolder.
 */
public abstract class ClickableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Nullable
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(@Nullable OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than bind time, because rows can move
            // after binding. NO_POSITION, for a row being removed or not yet laid out, is ignored,
            // and so is a click when no listener is set.
            int current = holder.getAdapterPosition();
            if (onItemClickListener != null && current != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(current);
            }
        });
    }
}
