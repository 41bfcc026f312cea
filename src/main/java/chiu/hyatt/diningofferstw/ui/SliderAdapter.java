/*
 * Feeds an auto image slider: it holds a list of SliderItem entries, loads each entry's image URL
 * into its page with Glide, and reports page taps to an OnSliderAdapter callback as the page
 * index. Callers fill the list through renewItems, addItem or setImageUrl, and shrink it through
 * deleteItem. Each of these calls notifyDataSetChanged so the slider redraws, and getCount follows
 * the list size.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.R;

import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {

    /**
     * Starts empty, so getCount returns 0 and nothing is bound until items arrive.
     */
    private List<SliderItem> mSliderItems = new ArrayList<>();

    private Context context;
    private OnSliderAdapter listener;

    public SliderAdapter(Context context, OnSliderAdapter listener) {
        this.context = context;
        this.listener = listener;

    }

    public void renewItems(List<SliderItem> sliderItems) {
        // Keeps the caller's list object itself, so later addItem or deleteItem calls on this
        // adapter act on that same list.
        this.mSliderItems = sliderItems;
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        // position must lie in 0..size-1, or List.remove throws IndexOutOfBoundsException.
        this.mSliderItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(SliderItem sliderItem) {
        this.mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    /**
     * Appends one SliderItem per URL, in list order, after the current items instead of replacing
     * them; an empty list adds nothing but still triggers a refresh.
     */
    public void setImageUrl(List<String> stringList){
        for (int i=0;i<stringList.size();i++){
            String image = stringList.get(i);
            SliderItem sliderItem = new SliderItem();
            sliderItem.setImageUrl(image);
            mSliderItems.add(sliderItem);
        }
        notifyDataSetChanged();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new SliderAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

        final SliderItem sliderItem = mSliderItems.get(position);

        Glide.with(viewHolder.itemView)
                .load(sliderItem.getImageUrl())
                .fitCenter()
                .into(viewHolder.imageViewBackground);

        // Passes the index bound here to the listener, e.g. tapping the third page reports 2.
        viewHolder.itemView.setOnClickListener((v) -> listener.onSliderAdapter(position));

    }

    @Override
    public int getCount() {
        //slider view count could be dynamic size
        return mSliderItems.size();
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        View itemView;
        ImageView imageViewBackground;
        ImageView imageGifContainer;
        TextView textViewDescription;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            imageGifContainer = itemView.findViewById(R.id.iv_gif_container);
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider);
            this.itemView = itemView;
        }
    }

    public interface OnSliderAdapter{
        void onSliderAdapter(int position);
    }
}
