/*
 * Supplies a grid with one image cell per drawable resource id in the given array, loading each
 * image through Glide into a recycled cell view. Each inflated cell caches its ImageView in an
 * ImageHolder stored as the view's tag, so reused views skip the lookup.
 */
package com.evnelia.actvs.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evnelia.actvs.R;

public class ImageGridAdapter extends BaseAdapter {

    public Context context;
    int[] images;

    public ImageGridAdapter(Context c, int[] images) {
        try {
            this.context = c;
            this.images = images;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // A null array yields an empty grid rather than an exception.
        return images == null ? 0 : images.length;
    }

    @Override
    public Object getItem(int position) {
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the grid offers no recycled view; a recycled view already carries its
        // holder tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_bcg_picker_images, parent, false);
            convertView.setTag(new ImageHolder(convertView));
        }

        //---------------- Bind View Here -----------------//

        ImageHolder imageHolder = (ImageHolder) convertView.getTag();
        int res = images[position];
        Glide.with(context).load(res).into(imageHolder.image);

        return convertView;
    }

    class ImageHolder {

        public ImageView image = null;

        public ImageHolder(View view) {
            image = view.findViewById(R.id.iv_img);
        }
    }
}
