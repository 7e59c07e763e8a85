/*
 * Hosts the three-page tab screen: a view pager holds the circle, main and my fragments, and a
 * bottom bar of three button groups shows which page is selected through its icons and text
 * colours. onCreate builds the fragments, binds the views and picks the starting page from user
 * and node preferences. It then checks the launch intent for an exit flag, and onNewIntent checks
 * later intents for the same flag. Handler messages 1000, 1001 and 1007 are handled here first,
 * and other messages go to every fragment. Back presses move toward a home tab, and from there a
 * second press within one second is needed before the activity closes.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.View.UIViewPager;
import com.drarobex.main.adapter.TabFragmentPagerAdapter;
import com.drarobex.main.fragment.BaseFragment;
import com.drarobex.main.fragment.CircleFragment;
import com.drarobex.main.fragment.MainFragment;
import com.drarobex.main.fragment.MyFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

import unnamed.StringLookup;
import unnamed.PrefsStore;
import unnamed.NodeSelector;
import unnamed.VpnController;
import unnamed.UserManager;

public class MainActivity extends BaseActivity {

    public int defaultTab = 1;
    public UIViewPager viewPager;
    /**
     * Raw list in pager order: index 0 is the circle fragment, 1 the main fragment and 2 the my
     * fragment. tabClickListener, updateTabStyles and onBackPressed all use these same indices,
     * and onCreate fills the list after initFragments.
     */
    public ArrayList fragments = new ArrayList();
    public ImageView myButton,mainButton,loopButton,myRedDot;
    public TextView mainButtonText,myButtonText,loopButtonText;
    public MainFragment mainFragment;
    public BaseFragment myFragment;
    public BaseFragment circleFragment;
    /**
     * Counts the back presses that have reached handleExitPress since the last reset.
     * resetBackPressRunnable sets it back to 0 one second after the first press, and onPause also
     * zeroes it.
     */
    public int backPressCount;
    /**
     * handleExitPress posts this with a one-second delay, and the second press or onPause removes
     * it. The count therefore returns to zero only if no second press arrives within that window.
     */
    public Runnable resetBackPressRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.setBackPressCount(MainActivity.this, 0);
        }
    };
    /**
     * Maps each bottom-bar group to its pager index and switches without a scroll animation. The
     * restyling then comes from the page-change listener registered in onCreate, because changing
     * the item fires onPageSelected.
     */
    public View.OnClickListener tabClickListener = v -> {
        switch (v.getId()) {
            case R.id.loop_button_group: {
                viewPager.setCurrentItem(0, false);
                break;
            }
            case R.id.main_button_group: {
                viewPager.setCurrentItem(1, false);
                break;
            }
            case R.id.my_button_group: {
                viewPager.setCurrentItem(2, false);
                break;
            }
        }
    };

    /**
     * Static setter used by resetBackPressRunnable; it returns the value it stored.
     */
    public static int setBackPressCount(MainActivity activity, int count) {
        activity.backPressCount = count;
        return count;
    }

    /**
     * Creates the three fragment instances. onCreate calls this before adding them to fragments,
     * so the order of those adds sets the pager order.
     */
    public final void initFragments() {
        this.circleFragment = new CircleFragment();
        this.mainFragment = new MainFragment();
        this.myFragment = new MyFragment();
    }

    /**
     * Caches the tab icons, labels and red dot that updateTabStyles and updateRedDot use later,
     * and sends all three group clicks to tabClickListener. updateRedDot runs last because it
     * needs myRedDot to be assigned.
     */
    private void initViews() {
        this.myButton = this.findViewById(R.id.my_button);
        this.myButtonText = this.findViewById(R.id.my_button_text);
        this.mainButton = this.findViewById(R.id.main_button);
        this.mainButtonText = this.findViewById(R.id.main_button_text);
        this.loopButton = this.findViewById(R.id.loop_button);
        this.loopButtonText = this.findViewById(R.id.loop_button_text);
        this.myRedDot = this.findViewById(R.id.my_button_red);
        this.findViewById(R.id.main_button_group).setOnClickListener(this.tabClickListener);
        this.findViewById(R.id.my_button_group).setOnClickListener(this.tabClickListener);
        this.findViewById(R.id.loop_button_group).setOnClickListener(this.tabClickListener);
        this.updateRedDot();
    }

    /**
     * Wires the two diagnostic buttons. The HTTP test is started on a new thread because the
     * request blocks, and the DNS test starts its own thread. The method also checks the current
     * intent for the exit extra; when it is set, the activity finishes and VpnController.exitApp
     * is posted to the handler so it runs after this callback returns.
     */
    public final void bindTestButtons() {
        Button httpButton = this.findViewById(R.id.testhttp);
        httpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.testHttpConnection();
                    }
                }).start();
            }
        });
        Button dnsButton = this.findViewById(R.id.testdns);
        dnsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.testDnsLookup();
            }
        });
        Intent intent = this.getIntent();
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                // Bundle.getBoolean returns false for a missing key, so only an intent that sets
                // this flag triggers the exit.
                boolean exitRequested = extras.getBoolean(StringLookup.decode("", ""));
                if(exitRequested) {
                    this.finish();
                    this.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            VpnController.exitApp();
                        }
                    });
                }
            }
        }
    }

    // The first press only shows a hint; a second press within one second exits.
    public final boolean handleExitPress() {
        ++this.backPressCount;
        if(this.backPressCount == 1) {
            Toast.makeText(this, VpnController.getString(R.string.app_exist), Toast.LENGTH_SHORT).show();
            // Example: a press at t=0 shows the toast and schedules the reset for t=1000 ms. A
            // second press at t=600 ms sees a count of 2 and returns false.
            this.getHandler().postDelayed(this.resetBackPressRunnable, 1000L);
            return true;
        }
        // On a second press inside the window, the pending reset is cancelled and false is
        // returned so the caller goes ahead with the exit. The count is not zeroed here, so later
        // presses also return false until onPause clears it.
        this.getHandler().removeCallbacks(this.resetBackPressRunnable);
        return false;
    }

    /**
     * Blocking request, so it must run off the main thread, as the test button does. It copies the
     * whole response body line by line to standard output and then logs the elapsed milliseconds.
     * Any failure, including the 30-second connect or read timeout, is only printed.
     */
    public static void testHttpConnection() {
        try {
            long t0 = System.currentTimeMillis();
            URL url = new URL(StringLookup.decode("", ""));
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty(StringLookup.decode("", ""), StringLookup.decode("", ""));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            for(;; ) {
                String tmp = reader.readLine();
                if(tmp == null) {
                    break;
                }

                System.out.println(tmp);
            }

            connection.disconnect();
            reader.close();
            long t2 = System.currentTimeMillis();
            // t2 - t0 covers connecting, sending the headers and reading the full body.
            Log.i(StringLookup.decode("", ""), String.format(StringLookup.decode("", ""), t2 - t0));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves every address of one host on a background thread, prints each one through
     * printDnsInfo and logs the total time. Exceptions such as an unknown host are printed and end
     * the run.
     */
    public void testDnsLookup() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long t0 = System.currentTimeMillis();
                    String host = StringLookup.decode("", "");
                    for(InetAddress address : InetAddress.getAllByName(host)) {
                        MainActivity.printDnsInfo(host, address);
                    }

                    long t2 = System.currentTimeMillis();
                    Log.i(StringLookup.decode("", ""), String.format(StringLookup.decode("", ""), t2 - t0));
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Prints a header line, then the queried host and three forms of the address.
     * getCanonicalHostName and getHostName can do reverse lookups, so this is only called from the
     * background thread in testDnsLookup.
     */
    public static void printDnsInfo(String host, InetAddress addr) {
        System.out.println(StringLookup.decode("", ""));
        System.out.println(StringLookup.decode("", "") + host);
        System.out.println(StringLookup.decode("", "") + addr.getCanonicalHostName());
        System.out.println(StringLookup.decode("", "") + addr.getHostName());
        System.out.println(StringLookup.decode("", "") + addr.getHostAddress());
    }

    /**
     * Highlights the tab at itemId (0 circle, 1 main, 2 my) and greys the other two; any other
     * value changes nothing. Only page 0 also calls circleFragment.onResume directly, so that
     * fragment's resume logic runs each time its tab is selected.
     */
    public final void updateTabStyles(int itemId) {
        switch(itemId) {
            case 0: {
                this.loopButton.setImageResource(R.drawable.circle_tab_checked_icon);
                this.loopButtonText.setTextColor(VpnController.getColor(R.color.main_high));
                this.mainButton.setImageResource(R.drawable.main_tab_icon);
                this.mainButtonText.setTextColor(VpnController.getColor(R.color.drarobex_grep));
                this.myButton.setImageResource(R.drawable.my_tab_icon);
                this.myButtonText.setTextColor(VpnController.getColor(R.color.drarobex_grep));
                if(this.circleFragment != null) {
                    this.circleFragment.onResume();
                }

                break;
            }
            case 1: {
                this.loopButton.setImageResource(R.drawable.circle_tab_icon);
                this.loopButtonText.setTextColor(VpnController.getColor(R.color.drarobex_grep));
                this.mainButton.setImageResource(R.drawable.main_tab_checked_icon);
                this.mainButtonText.setTextColor(VpnController.getColor(R.color.main_high));
                this.myButton.setImageResource(R.drawable.my_tab_icon);
                this.myButtonText.setTextColor(VpnController.getColor(R.color.drarobex_grep));
                break;
            }
            case 2: {
                this.loopButton.setImageResource(R.drawable.circle_tab_icon);
                this.loopButtonText.setTextColor(VpnController.getColor(R.color.drarobex_grep));
                this.mainButton.setImageResource(R.drawable.main_tab_icon);
                this.mainButtonText.setTextColor(VpnController.getColor(R.color.drarobex_grep));
                this.myButton.setImageResource(R.drawable.my_tab_selected_icon);
                this.myButtonText.setTextColor(VpnController.getColor(R.color.main_high));
                break;
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is already exiting, the activity finishes and the process is killed after
        // 100 ms instead of building the UI.
        if (VpnController.exiting) {
            finish();
            VpnController.getMainHandler().postDelayed(
                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
            return;
        }
        setContentView(R.layout.main_activity_layout);
        this.initFragments();
        this.initViews();
        // Keep the tab bar above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.main_tab_view_id), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
                return insets;
            }
        });
        this.viewPager = this.findViewById(R.id.main_activity_view_pager);
        this.fragments.add(this.circleFragment);
        this.fragments.add(this.mainFragment);
        this.fragments.add(this.myFragment);
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(
                this.getSupportFragmentManager(), this.fragments);
        this.viewPager.setAdapter(adapter);
        // A limit of 3 covers all three pages, so every fragment keeps its view while off screen.
        // handleMessage relies on this, because it only refreshes fragments whose getView() is not
        // null.
        this.viewPager.setOffscreenPageLimit(3);
        // Page 0 is chosen only when all three conditions hold: the user has modified info, either
        // a non-main tab is preferred or region 0 is selected, and the stored flag is false. The
        // flag's default of true keeps page 1 when the flag was never stored. Example: modified
        // info, main tab preferred, region 0 and flag false gives (false || true) and !false, so
        // the start page is 0.
        boolean hasModifiedInfo = UserManager.getInstance().hasModifiedInfo();
        int defaultPage = 1;
        if (hasModifiedInfo
                && (!UserManager.getInstance().isMainTabPreferred() || NodeSelector.getInstance().getSelectedRegion() == 0)
                && !PrefsStore.getInstance().getBoolean(StringLookup.decode("", ""), true)) {
            defaultPage = 0;
        }

        this.viewPager.setCurrentItem(defaultPage);
        // The page-change listener is added only after this setCurrentItem, so the starting tab
        // style has to be set directly here.
        this.updateTabStyles(defaultPage);
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                MainActivity.refreshTabs(MainActivity.this, position);
            }
        });
        Intent intent = this.getIntent();
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                // The exit extra is read after the full UI setup, so the activity is finished only
                // after the pager and listeners already exist.
                boolean exitRequested = extras.getBoolean(StringLookup.decode("", ""));
                if(exitRequested) {
                    this.finish();
                    this.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            VpnController.exitApp();
                        }
                    });
                }
            }
        }

        // Wires the test buttons; this call also inspects the same exit extra on the intent.
        this.bindTestButtons();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same exiting check as onCreate, since a running instance can receive a new intent during
        // shutdown.
        if (VpnController.exiting) {
            finish();
            VpnController.getMainHandler().postDelayed(
                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
            return;
        }
        // setIntent replaces what getIntent returns, so later reads see this intent instead of the
        // launch one.
        this.setIntent(intent);
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        boolean exitRequested = extras.getBoolean(StringLookup.decode("", ""));
        if(exitRequested) {
            this.finish();
            this.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    VpnController.exitApp();
                }
            });
        }
    }

    /**
     * Static bridge used by the page-change listener, so every page selection restyles the tabs,
     * whether it comes from a swipe, a tab click or a back press.
     */
    public static void refreshTabs(MainActivity activity, int pageIndex) {
        activity.updateTabStyles(pageIndex);
    }

    /**
     * Shows the dot on the my tab while VpnController reports a service notice and removes it from
     * the layout otherwise. It is called from initViews, onResume and message 1000.
     */
    public void updateRedDot() {
        if(VpnController.hasServiceNotice()) {
            this.myRedDot.setVisibility(View.VISIBLE);
        }
        else {
            this.myRedDot.setVisibility(View.GONE);
        }
    }

    @Override public void onResume() {
        super.onResume();
        this.updateRedDot();
        // User info is fetched again only while VpnController.notified is set.
        if(VpnController.notified) {
            UserManager.getInstance().fetchUserInfo();
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Dropping the pending reset together with the count means a press made before leaving and
        // one made after returning never combine into an exit.
        this.getHandler().removeCallbacks(this.resetBackPressRunnable);
        this.backPressCount = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    public boolean isTransparentStatusBar() {
        return false;
    }

    @Override
    public void onSetupDone() {
    }

    /**
     * Code 1000 refreshes user, VIP and red-dot state in the my and main fragments and on the tab
     * bar, then returns true without forwarding. Codes 1001 and 1007 refresh the node view and
     * active card but leave handled false, so the message is still forwarded. Each fragment
     * refresh is skipped while that fragment's view is null.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch(msg.what) {
            case 1000: {
                if(this.myFragment != null && this.myFragment.getView() != null) {
                    ((MyFragment)this.myFragment).refreshUserInfo();
                    ((MyFragment)this.myFragment).refreshVipState();
                    ((MyFragment)this.myFragment).refreshRedDots();
                }

                if(this.mainFragment != null && this.mainFragment.getView() != null) {
                    this.mainFragment.updateVipInfo();
                    this.mainFragment.updateActiveCard();
                }

                this.updateRedDot();
                handled = true;
                break;
            }
            case 1001:
            case 1007: {
                if(this.mainFragment != null && this.mainFragment.getView() != null) {
                    this.mainFragment.updateNodeView();
                    this.mainFragment.updateActiveCard();
                }
                break;
            }
        }

        if(handled) {
            return true;
        }

        // Every fragment gets the message; any of them may handle it.
        if(this.mainFragment != null) {
            handled = this.mainFragment.handleMessage(msg);
        }

        // The fragment's handleMessage comes before || so it is always called. With handled first,
        // short-circuiting would skip later fragments once an earlier one had returned true.
        if(this.circleFragment != null && (this.circleFragment.handleMessage(msg) || handled)) {
            handled = true;
        }

        if(this.myFragment != null && (this.myFragment.handleMessage(msg) || handled)) {
            handled = true;
        }

        // The base class gets the message only when no fragment handled it.
        if(!handled) {
            handled = super.handleMessage(msg);
        }

        return handled;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are compared exactly. Request 102 needs RESULT_OK (-1), while request 101
        // needs the custom code 1, so RESULT_OK on request 101 does nothing.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            this.startService(new Intent(this, LchaService.class)
                    .setAction(StringLookup.decode("", "")));
        } else if (requestCode == 101 && resultCode == 1) {
            if (this.mainFragment != null) {
                this.mainFragment.updateNodeView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order of priority: the base-class back interceptor, then the current page's fragment,
        // then tab navigation. With the main tab preferred, back first returns to page 1, and
        // otherwise to page 0.
        if(this.getBackInterceptor() == null || !this.getBackInterceptor().interceptBackPress()) {
            // fragments.get uses the pager index, which depends on the list order matching pages 0
            // to 2.
            if(this.fragments.size() > 0 && this.viewPager != null && ((BaseFragment)this.fragments.get(this.viewPager.getCurrentItem())).handleBackPressed()) {
                return;
            }

            if(UserManager.getInstance().isMainTabPreferred()) {
                if(this.viewPager.getCurrentItem() != 1) {
                    this.viewPager.setCurrentItem(1);
                }
                else if(!this.handleExitPress()) {
                    // After handleExitPress returns false on a second press: with no VPN active,
                    // the process is killed 100 ms after finish. While a VPN is active, the
                    // default back handling runs instead.
                    if(!VpnController.isVpnActive()) {
                        this.finish();
                        this.getHandler().postDelayed(
                                () -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
                    }
                    else {
                        super.onBackPressed();
                    }
                }
            }
            else if(this.viewPager.getCurrentItem() != 0) {
                this.viewPager.setCurrentItem(0);
            }
            else if(!this.handleExitPress()) {
                if(!VpnController.isVpnActive()) {
                    this.finish();
                    this.getHandler().postDelayed(
                            () -> android.os.Process.killProcess(android.os.Process.myPid()), 100);
                }
                else {
                    super.onBackPressed();
                }
            }
        }
    }
}
