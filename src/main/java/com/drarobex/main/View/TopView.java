/*
 * Banner carousel: setData stores the items, and refreshBanners builds one Glide-loaded ImageView
 * and one indicator dot per item and installs a BannerAdapter on the ViewPager. A main-looper
 * Handler advances the page every 3000 ms while there are at least two banners, and onPageSelected
 * restarts that timer and recolours the dots on each page change. With more than one banner the
 * adapter reports two extra pages and maps positions modulo the banner count, and finishUpdate
 * jumps from the last extra page back to page 1 without animation. Clicks pass the banner index to
 * OnTopViewClickListener.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.abclvcha.main.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.CircleItem;
import com.bumptech.glide.Glide;
import unnamed.VpnController;

public class TopView extends FrameLayout implements ViewPager.OnPageChangeListener {
    /**
     * Holds CircleItem entries and is null until setData; the adapter and onPageSelected read it,
     * so setData has to run first.
     */
    public List banners; // 轮播图
    public List<ImageView> bannerViews; // 广告栏的list
    public ViewPager viewPager; //展示的viewPager
    public LinearLayout indicatorLayout; // 点的
    public int currentPosition = 0;//自动播放的位置

    /**
     * Each message moves currentPosition one step, wrapping modulo the number of banner views, and
     * schedules the next. With 3 banners, position 2 goes to (2+1)%3 = 0, back to the first page.
     */
    public Handler autoScrollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With fewer than two views nothing moves and nothing is rescheduled, so the loop
            // stops.
            if (bannerViews.size() >= 2) {
                currentPosition = (++currentPosition) % bannerViews.size();
                viewPager.setCurrentItem(currentPosition, true);
                // 循环
                if (autoScrollHandler != null) {
                    autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
                }

            }
        }
    };

    public TopView(Context context) {
        this(context, null);
    }

    public TopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * When this is null, banner clicks are ignored.
     */
    public OnTopViewClickListener clickListener;

    /**
     * Both shorter constructors delegate here, so inflation and binding happen on every
     * construction path.
     */
    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.top_view, this, true);
        bindViews();

    }

    public final void bindViews() {
        viewPager = findViewById(R.id.viewPager);
        indicatorLayout = findViewById(R.id.navLayout);

    }

    /**
     * bannerViews is replaced and the dots are cleared, so each call rebuilds the whole carousel
     * from banners. Each ImageView is tagged with its index, which the click handler reads back.
     */
    public final void refreshBanners() {
        bannerViews = new ArrayList<>();
        indicatorLayout.removeAllViews();
        for (int i = 0; i < banners.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(getContext())
                    .load(((CircleItem) banners.get(i)).getImageUrl())
                    .placeholder(R.drawable.banner_default)
                    .into(imageView);
            imageView.setTag(i);
            imageView.setContentDescription(VpnController.getString(R.string.charater_ai));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onBannerClick((Integer) v.getTag());
                    }
                }
            });
            bannerViews.add(imageView);

            //放置点
            ImageView dotImageView = new ImageView(getContext());
            dotImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            dotImageView.setImageResource(R.drawable.banner_selected_icon);
            // The first dot starts opaque and the rest at 0.6 alpha, matching the pager's initial
            // page 0.
            if (i == 0) {
                dotImageView.setAlpha(1f);
            } else {
                dotImageView.setAlpha(0.6f);
            }

            dotImageView.setTag(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The sizes are raw pixels: each dot is 20 by 20 with a 10 px gap on its right.
            params.rightMargin = 10;
            params.width = 20;
            params.height = 20;
            dotImageView.setLayoutParams(params);
            indicatorLayout.addView(dotImageView);

        }

        viewPager.setAdapter(new BannerAdapter());
        viewPager.addOnPageChangeListener(this);//无限轮播模拟
        // 开始轮播
        if (autoScrollHandler != null) {
            // Auto-scrolling starts only with more than one banner, with the first step after 3000
            // ms.
            if (banners.size() > 1) {
                autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
            }
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        // The adapter position is mapped to a banner index; with 3 banners, page 4 becomes 1.
        // Pending steps are removed so that any page change, including a manual swipe, restarts
        // the full 3000 ms wait.
        int newPosition = position % banners.size();
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacksAndMessages(null);
        }
        currentPosition = newPosition;

        // Every dot is reset to the same drawable, and only the one matching the selected banner
        // is made opaque.
        for (int x = 0; x < indicatorLayout.getChildCount(); x++) {
            ImageView dotImageView = (ImageView) indicatorLayout.getChildAt(x);
            dotImageView.setImageResource(R.drawable.banner_selected_icon);
            if (x == newPosition) {
                dotImageView.setAlpha(1f);
            } else {
                dotImageView.setAlpha(0.6f);
            }
        }
        if (autoScrollHandler != null) {
            if (banners.size() > 1) {
                autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
            }
        }


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending auto-scroll messages are dropped so the handler stops moving a pager that has
        // been detached.
        autoScrollHandler.removeCallbacksAndMessages(null);
    }

    public void setData(List<CircleItem> banners) {
        this.banners = banners;
        refreshBanners();
    }

    public class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Zero or one banner gives the exact count with no looping; otherwise there are two
            // extra pages, so 3 banners give 5 pages showing banners 0, 1, 2, 0, 1.
            if (banners.size() <= 1) {
                return banners.size();
            }
            return banners.size() + 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            // Pages with the same index share one ImageView, so it is detached from its current
            // parent before being added; destroyItem leaves views in place.
            int newPosition = position % banners.size();
            ImageView imageView = bannerViews.get(newPosition);
            ViewParent viewParent = imageView.getParent();
            if (viewParent != null) {
                ViewGroup parent = (ViewGroup) viewParent;
                parent.removeView(imageView);
            }
            container.addView(imageView);
            return imageView; // 什么东西添加到正面
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            super.finishUpdate(container);
            // After each update, if the pager is on the last extra page (banners.size() + 1), it
            // jumps without animation to page 1, which shows the same banner, and the timer
            // restarts. With 3 banners, pages 4 and 1 both show index 1.
            int page = viewPager.getCurrentItem();
            if (page == banners.size() + 1) {
                currentPosition = 1;// 跳回第一个
                if (autoScrollHandler != null) {
                    autoScrollHandler.removeCallbacksAndMessages(null);// 将所有移除
                    autoScrollHandler.sendEmptyMessageDelayed(0, 3000);
                }
                viewPager.setCurrentItem(currentPosition, false);
            }
        }
    }

    public void setTopViewClickListener(final OnTopViewClickListener clickListener) {
        this.clickListener = clickListener;
    }


    // topView的点击事件
    public interface OnTopViewClickListener {
        void onBannerClick(int position);
    }


}
