/*
 * Shows a program schedule as a channel pager above a pager of week days with a title indicator,
 * and acts as the ScheduleView a Scheduler drives. f3 finds the views and gives both pagers an
 * empty or unfiltered adapter, and the Scheduler later supplies channels through setChannels. Each
 * channel page change calls reloadDay, which sets that channel's ID as the day adapter's filter
 * and rebuilds every day page through Scheduler.getDayFragment. The scheduler field must be set
 * through setScheduler before day pages are built and before F3 runs, since both call it.
 */
package welsanor.com.d100.channel.scheduledrawer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TitlePageIndicator;

import welsanor.com.d100.custom.views.EnhancedViewPager;

import channelview.ChannelFragment;
import hk.d100.R;
import listeners.TouchConsumer;
import model.Channel;
import schedule.ScheduleView;
import schedule.Scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import k0.a_2;

import l0.d_2;
import l0.i_2;
import l0.n_2;

import util.AppUtils;

public class ScheduleFragment extends d_2 implements ScheduleView {
    public static String TAG = ScheduleFragment.class.getSimpleName();

    public EnhancedViewPager channelPager;
    public ViewPager dayPager;
    public TitlePageIndicator pageIndicator;

    public Scheduler scheduler;

    public a_2 drawer;
    public View drawerView;

    public ChannelPagerAdapter channelAdapter;
    public DayPagerAdapter dayAdapter;

    public String[] weekDayNames;

    /**
     * Day pages read weekDayNames for count and titles, which l3 and setChannels fill. d answers
     * POSITION_NONE for every page, so each notifyDataSetChanged makes the pager drop and rebuild
     * all day pages with the current filter.
     */
    public class DayPagerAdapter extends n_2 {
        public String channelFilter;

        public DayPagerAdapter(i_2 fm, String channelFilter) {
            super(fm);
            this.channelFilter = channelFilter;
        }

        @Override
        public int c() {
            return weekDayNames.length;
        }

        @Override
        public CharSequence e(int position) {
            return weekDayNames[position];
        }

        @Override
        public d_2 q(int position) {
            return scheduler.getDayFragment(channelFilter, position);
        }

        public void setFilter(String channelFilter) {
            this.channelFilter = channelFilter;
        }

        @Override
        public int d(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

    }

    /**
     * One page per channel in the given list, titled with the channel name and built as a
     * ChannelFragment for that name and position.
     */
    public class ChannelPagerAdapter extends n_2 {

        public List<Channel> channels;

        public ChannelPagerAdapter(i_2 fm, List<Channel> channels) {
            super(fm);
            this.channels = channels;
        }

        @Override
        public int c() {
            return channels.size();
        }

        @Override
        public CharSequence e(int position) {
            return channels.get(position).getName();
        }

        @Override
        public d_2 q(int position) {
            return ChannelFragment.newInstance(channels.get(position).getName(), position);
        }

    }

    /**
     * Maps Calendar's Sunday-first numbering to a Monday-first index: MONDAY (2) gives 0, SATURDAY
     * (7) gives 5, and SUNDAY (1) is special-cased to 6.
     */
    public final int todayIndex() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int result = 0;

        if (dayOfWeek == Calendar.SUNDAY) {
            result = 6;
        } else {
            result = dayOfWeek - 2;
        }
        return result;
    }

    public void showToday() {
        dayPager.setCurrentItem(todayIndex());
    }

    /**
     * When the flag is set, also asks the scheduler for an update with true.
     */
    public void showTodayAndStart(boolean showConfirmDialogOnFailure) {
        dayPager.setCurrentItem(todayIndex());
        scheduler.start();
        if (showConfirmDialogOnFailure) {
            scheduler.requestUpdate(true);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void showMessage(String msg) {
        AppUtils.showMessage(R2(), msg);
    }

    @Override
    public void selectChannel(final int position) {
        channelPager.setCurrentItem(position);
    }

    /**
     * Does nothing until the pager has an adapter, or when it already shows that position;
     * otherwise scrolls there with animation.
     */
    public void scrollToChannel(int position) {
        if ((channelPager != null)
                && (channelPager.getAdapter() != null)) {
            if (channelPager.getCurrentItem() != position) {
                channelPager.setCurrentItem(position, true);
            }
        }
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void setDrawer(View drawerView, a_2 drawer) {
        this.drawerView = drawerView;
        this.drawer = drawer;
    }

    /**
     * setDrawer must have run first, as both drawer fields start null.
     */
    public void toggleDrawer() {
        if (drawer.D(drawerView)) {
            drawer.f(drawerView);
        } else {
            drawer.M(drawerView);
        }
    }

    /**
     * Today's index is used when isToday is set, otherwise the day already shown. The filter is
     * swapped, the day pages are rebuilt and that day is selected again. So swapping channels
     * while Wednesday (2) is shown keeps Wednesday, now with the new channel's filter.
     */
    public final void reloadDay(String channelId, boolean isToday) {
        int current;
        if (isToday) {
            current = todayIndex();
        } else {
            current = dayPager != null ? dayPager.getCurrentItem() : 0;
        }

        DayPagerAdapter adapter = (DayPagerAdapter) dayPager.getAdapter();
        adapter.setFilter(channelId);
        dayPager.getAdapter().notifyDataSetChanged();
        dayPager.setCurrentItem(current);
    }

    /**
     * Reloads the day names, replaces the channel adapter and selects current, then shows today's
     * page for the selected channel. The list must not be empty, since the selected channel is
     * read from it.
     */
    @Override
    public void setChannels(final List<Channel> channels, int current) {
        weekDayNames = p2_3().getResources().getStringArray(
                R.array.seven_day_week);

        channelAdapter = new ChannelPagerAdapter(v2(), channels);
        channelPager.setAdapter(channelAdapter);
        channelPager.setCurrentItem(current);

        channelPager.c(new ViewPager.j_2() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
            }

            // A selected channel page keeps the current day rather than jumping to today.
            @Override
            public void c(int position) {
                reloadDay(channels.get(position).getId(), false);
            }

            @Override
            public void b(int state) {
            }
        });

        reloadDay(
                channels.get(channelPager.getCurrentItem()).getId(),
                true);
    }

    @Override
    public View p3(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void f3(Bundle savedInstanceState) {
        super.f3(savedInstanceState);

        dayPager = (ViewPager) R2().findViewById(R.id.vpSchedule);

        channelPager = (EnhancedViewPager) R2().findViewById(R.id.vpChannels);
        channelPager.setScrollDurationFactor(2.0);

        pageIndicator = (TitlePageIndicator) R2().findViewById(R.id.pageIndicator);
        pageIndicator.setFooterLineHeight(AppUtils.dpToPx(p2_3(), 1));
        pageIndicator.setFooterIndicatorHeight(AppUtils.dpToPx(p2_3(), 2));
        pageIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);

        pageIndicator.setFooterColor(J2().getColor(R.color.colorPrimary));

        pageIndicator.setBackgroundColor(J2().getColor(android.R.color.white));
        pageIndicator.setTextColor(J2().getColor(R.color.colorPrimaryTransparent));
        pageIndicator.setSelectedColor(J2().getColor(R.color.colorPrimary));
        pageIndicator.setSelectedBold(false);

        // Empty adapters let both pagers exist before setChannels supplies data; the empty filter
        // and today's index give the initial day view.
        channelAdapter = new ChannelPagerAdapter(
                v2(),
                new ArrayList<Channel>());
        channelPager.setAdapter(channelAdapter);

        dayAdapter = new DayPagerAdapter(v2(), "");
        dayPager.setAdapter(dayAdapter);

        reloadDay("", true);

        dayPager.setOnTouchListener(new TouchConsumer());
        channelPager.setOnTouchListener(new TouchConsumer());

        pageIndicator.setViewPager(dayPager);
    }

    @Override
    public void l3(Bundle savedInstanceState) {
        super.l3(savedInstanceState);
        weekDayNames = p2_3().getResources().getStringArray(
                R.array.seven_day_week);
    }

    /**
     * Starts the scheduler each time this runs, then takes focus so the key listener gets events.
     * A released back key calls onBackPressed and is consumed; every other key event passes on.
     */
    @Override
    public void F3() {
        super.F3();

        scheduler.start();

        R2().setFocusableInTouchMode(true);
        R2().requestFocus();
        R2().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        p2_3().onBackPressed();
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
