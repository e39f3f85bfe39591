/*
 * Pages through SmsState.phraseList as images. It reports a count 100 times the list size, and
 * each position wraps back onto a list entry. Each page inflates the slider layout, shows the
 * first photo path of its entry, and passes taps to the main activity with the wrapped index.
 */
package app.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import co.kr.prisavex.plssend.R;

public class SliderAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private Context context;

    public SliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (LinearLayout) object;
    }

    @Override
    public int getCount() {
        return SmsState.phraseList.size() * 100;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        container.invalidate();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.slider, container, false);

        ImageView imageView = view.findViewById(R.id.imageView);

        // Wraps the position onto the list. With 3 phrases, position 7 shows entry 1. An empty
        // list makes this modulo throw.
        final int index = position % SmsState.phraseList.size();

        imageView.setImageBitmap(Utils.loadScaledBitmap(SmsState.phraseList.get(index).getPhotoPath(0)));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SmsState.mainActivity.onSlideClick(index);
            }
        });

        container.addView(view);

        return view;
    }
}
