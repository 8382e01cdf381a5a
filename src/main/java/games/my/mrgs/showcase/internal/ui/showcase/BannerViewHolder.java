/*
 * Row view for one banner, inflated from mrgs_showcase_banner, with its image view looked up once.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

public class BannerViewHolder extends RecyclerView.ViewHolder {
    @NonNull
    public final ImageView bannerView;

    public BannerViewHolder(@NonNull ViewGroup parent) {
        // Inflating against parent without attaching lets the parent's layout params apply, while
        // RecyclerView adds the view itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.mrgs_showcase_banner, parent, false));
        bannerView = itemView.findViewById(R.id.mrgs_showcase_banner);
    }
}
