/*
 * Runs the shop's main screen: a two-page tab pager (catalog and favorites) with a toolbar menu, a
 * sort dialog behind a floating action button that scales in on the favorites page and out on the
 * other, and account dialogs for sign-in, registration, password reset and password change. Each
 * network step starts from a message code sent to one main-thread Handler, which runs the request
 * off the main thread and reports back by sending further codes that set field errors or show
 * toasts. The dialog input fields are shared, so user_dialog must have inflated them before LOGIN,
 * REGISTRATION, FORGOT or CHANGE_PASSWORD run. Sorting, sign-in, registration and sign-out take
 * effect by finishing and restarting this activity with its own intent. At startup onCreate picks
 * push registration or a registration check, then either offers sign-in or checks for a newer app
 * version.
 */
package ru.quadatec.food_up;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.materialdrawer.Drawer;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Extends AppCompatActivity so the toolbar can serve as the support action bar and the support
 * AlertDialog and SearchView widgets work with it.
 */
public class ActivityShopMain extends AppCompatActivity {

    /**
     * Analytics tracker taken from the application object; it receives a page event from onResume
     * and from each page selection.
     */
    Tracker mTracker;
    Context ctx;
    AnalyticsApplication application;
    Toolbar toolbar;
    TabLayout tabs;
    PagerAdapterShopMain adapter;
    ViewPager pager;
    FloatingActionButton fab;
    View fab_layout, fab_scale;
    Menu menu;
    AlertDialog _dialog;
    TextInputLayout input_layout_email, input_layout_password;
    EditText input_email, input_password;
    Drawer drawerResult;
    /**
     * Index of the chosen sort option, 0 to 3, matching the four spinner labels; kept as a string
     * under the "sort" key and read back in onCreate.
     */
    int sort;

    //Fab
    final int FAB_SHOW = 0, FAB_HIDE = 1;
    /**
     * Direction of the last FAB animation, set in each listener's onAnimationStart; onPageSelected
     * uses it to tell whether an interrupted animation was growing or shrinking.
     */
    int fab_last_action = FAB_HIDE;
    /**
     * Duration in ms given to the current FAB animation, or 0 when none is running, because both
     * listeners reset it in onAnimationEnd. Every animation moves the scale at 1/fab_duration per
     * ms, so this value also equals the scale distance it covers times fab_duration.
     */
    long fab_complete_time = 0;
    final int fab_duration = 80;
    /**
     * Starts one full duration in the past, so the first delta computed in onPageSelected is never
     * smaller than a zero fab_complete_time.
     */
    long fab_last_action_time = System.currentTimeMillis() - fab_duration;
    Animation fab_show, fab_hide;
    Animation.AnimationListener fab_show_listener, fab_hide_listener;
    ViewPager.OnPageChangeListener onPageChangeListener;

    /**
     * Pager page indices: MAIN and CATALOG are both 0 and FAVORITE is 1, matching the order of
     * Titles.
     */
    final int MAIN = 0, CATALOG = 0, FAVORITE = 1;

    /**
     * Codes for msg.what in handler; each code is tested by its own if, so the codes the handler
     * reacts to must stay distinct from one another.
     */
    int GCM_REG = 0, GCM_REG_CHECK = 1, ERROR_NET = 2, REGISTRATION = 3, REGISTRATION_SUCCESS = 4, LOGIN = 5, LOGIN_ERROR = 6, CHANGE_PASSWORD_ERROR = 7, CHANGE_PASSWORD_SUCCESS = 8, CHANGE_PASSWORD = 9, FORGOT = 10, FORGOT_ERROR = 11, FORGOT_SUCCESS = 12,
            REGISTRATION_ERROR_EMAIL_LENGTH = 13, REGISTRATION_ERROR_PASSWORD_LENGTH = 14, REGISTRATION_ERROR_EMAIL_INCORRECT = 15, REGISTRATION_ERROR_EMAIL_NOT_AVAILABLE = 16,
            CHECK_UPDATE = 17, NEED_UPDATE = 18, SET_FAVORITE_SHIFT = 0;

    GoogleCloudMessaging gcmObj;
    /**
     * Push registration id, written on the AsyncTask thread in registerInBackground and read in
     * onPostExecute and storeRegIdinServer; stays empty if registration throws on the first
     * attempt.
     */
    String regId = "";
    /**
     * Form parameters for the device registration post; one instance is reused, so each post puts
     * regId again under the same key.
     */
    RequestParams params = new RequestParams();

    /**
     * Tab titles in page order (catalog, favorites), handed to PagerAdapterShopMain.
     */
    CharSequence Titles[] = {"Каталог", "Избранное"};

    ArrayList<ShopShare> shopShares = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_main);

        // Gives the anonymous listeners, dialogs and worker threads a single reference to this
        // activity.
        ctx = this;

        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // Sort index defaults to 0; a stored value is parsed, and on first launch "0" is written
        // so later reads find a value.
        sort = 0;
        if (Funcs.getDefaults("sort", ctx) != null) {
            sort = Integer.parseInt(Funcs.getDefaults("sort", ctx));
        } else {
            Funcs.setDefaults("sort", "0", ctx);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Food Up");
        setSupportActionBar(toolbar);

        // Logs the cart at startup: the ids returned by Funcs.get_from_cart and the count for
        // each; in_cart is not used elsewhere in this activity.
        SQLiteDatabase db = Funcs.getDB(ctx);
        ArrayList<Integer> in_cart = Funcs.get_from_cart(db, 0, 100);
        Funcs.print("IN_CART " + in_cart.size());
        for (int i = 0; i < in_cart.size(); i++) {
            Funcs.print("IN_CART (" + String.valueOf(in_cart.get(i)) + ") " + Funcs.count_in_cart(db, in_cart.get(i)));
        }

        adapter = new PagerAdapterShopMain(getSupportFragmentManager(), Titles);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // With two pages, a limit of 3 keeps both page fragments alive while switching tabs.
        pager.setOffscreenPageLimit(3);

        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        fab = (FloatingActionButton) findViewById(R.id.fabButton);
        fab_layout = findViewById(R.id.fab);
        fab_scale = findViewById(R.id.fabScale);

        // The FAB opens the sort dialog; it is made unclickable when a hide starts and clickable
        // again when a show ends.
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAlertDialogStyle);
                builder.setTitle("Сортировать");
                View viewInflated = LayoutInflater.from(ctx).inflate(R.layout.dialog_set_filter, (ViewGroup) findViewById(android.R.id.content), false);

                // Positions 0 to 3 of these labels (name, price, rating, popularity) are the
                // values stored as sort.
                String[] data = {"по названию", "по цене", "по рейтингу", "по популярности"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, //активность
                        android.R.layout.simple_spinner_item, //вид выбранного элемента
                        data); //исходный массив
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spinner = (Spinner) viewInflated.findViewById(R.id.sort);
                // Taps on the surrounding row open the spinner, so the whole row acts as its touch
                // area.
                viewInflated.findViewById(R.id.outer).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        spinner.performClick();
                    }
                });
                spinner.setAdapter(adapter);
                spinner.setPrompt("Сортировать по");
                spinner.setSelection(sort);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });


                builder.setView(viewInflated);
                builder.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner position is read only when Apply is pressed, so Cancel
                        // leaves sort unchanged.
                        sort = spinner.getSelectedItemPosition();
                        Funcs.setDefaults("sort", "" + sort, ctx);
                        dialog.dismiss();
                        // Restarts the activity with its own intent so onCreate runs again with
                        // the new sort; the current page travels as the "page" extra in string
                        // form, which onCreate parses back. Example: applying on the favorites tab
                        // puts "1".
                        Intent intent = getIntent();
                        Funcs.print("INTENT " + pager.getCurrentItem());
                        intent.putExtra("page", "" + pager.getCurrentItem());
                        finish();
                        startActivity(intent);
                    }
                });

                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });


                builder.show();

            }
        });

        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int p) {
                switch (p) {
                    default:
                        // Only a default case exists, so every page runs this block: page 1 grows
                        // the FAB, any other page shrinks it.
                        String pageName = p == FAVORITE ? "FragmentShopFavorite" : "FragmentShopCatalog";
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("page").setAction(pageName).build());
                        Funcs.print(pageName);
                        float FromScale;
                        long delta;
                        if (p == FAVORITE) {
                            // Runs when the FAB is hidden or an animation is still in flight; a
                            // shrinking FAB still counts as VISIBLE because it becomes INVISIBLE
                            // only when the hide ends.
                            if (fab.getVisibility() == View.INVISIBLE || fab_complete_time > 0) {
                                delta = System.currentTimeMillis() - fab_last_action_time;
                                // delta below fab_complete_time means the last animation has not
                                // finished, so its current scale is derived from elapsed time
                                // instead of assuming 0 or 1.
                                if (delta < fab_complete_time) {
                                    if (fab_last_action == FAB_HIDE) {
                                        // A running hide is reversed from where it is. Example
                                        // with fab_duration 80: a hide that began 30 ms ago with
                                        // fab_complete_time 80 is at scale 50/80 = 0.625, so the
                                        // show starts at 0.625 and gets 80 - 50 = 30 ms, keeping
                                        // the same speed.
                                        FromScale = (float) (fab_complete_time - delta) / fab_duration;
                                        fab_complete_time = fab_duration - (fab_complete_time - delta);
                                    } else {
                                        // A running show is restarted from its current scale.
                                        // Example: fab_complete_time 80 and delta 30 give scale
                                        // 30/80 = 0.375 with 50 ms left.
                                        FromScale = (float) (fab_duration - (fab_complete_time - delta)) / fab_duration;
                                        fab_complete_time = fab_complete_time - delta;
                                    }
                                } else {
                                    // Nothing running: grow from 0 over the full 80 ms.
                                    FromScale = 0;
                                    fab_complete_time = fab_duration;
                                }

                                // Pivots at the view's center (0.5 relative to itself on both
                                // axes) so the FAB grows in place; the animation runs on the
                                // fab_scale wrapper while visibility and clickability are set on
                                // fab itself.
                                fab_show = new ScaleAnimation(FromScale, 1, FromScale, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                fab_show.setDuration(fab_complete_time);
                                fab_show.setInterpolator(new LinearInterpolator());
                                fab_show.setAnimationListener(fab_show_listener);
                                fab_scale.startAnimation(fab_show);

                                // Made visible at once so the growth is seen; clickability returns
                                // only in fab_show_listener.onAnimationEnd.
                                fab.setVisibility(View.VISIBLE);
                            }
                        } else if (fab.getVisibility() == View.VISIBLE) {
                            delta = System.currentTimeMillis() - fab_last_action_time;
                            if (delta < fab_complete_time) {
                                if (fab_last_action == FAB_SHOW) {
                                    FromScale = (float) (fab_duration - (fab_complete_time - delta)) / fab_duration;
                                    fab_complete_time = fab_duration - (fab_complete_time - delta);
                                } else {
                                    // A running hide continues from its current scale over its
                                    // remaining time.
                                    FromScale = (float) (fab_complete_time - delta) / fab_duration;
                                    fab_complete_time = fab_complete_time - delta;
                                }
                            } else {
                                // Nothing running: shrink from full size over 80 ms.
                                FromScale = 1;
                                fab_complete_time = fab_duration;
                            }

                            fab_hide = new ScaleAnimation(FromScale, 0, FromScale, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                            fab_hide.setDuration(fab_complete_time);
                            fab_hide.setInterpolator(new LinearInterpolator());
                            fab_hide.setAnimationListener(fab_hide_listener);
                            fab_scale.startAnimation(fab_hide);

                            // Disabled immediately so a shrinking FAB cannot open the sort dialog.
                            fab.setClickable(false);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.setOnPageChangeListener(onPageChangeListener);

        // Listeners record the start time and direction used by the interruption math in
        // onPageSelected; onAnimationStart runs when the animation actually begins drawing, not
        // when startAnimation is called.
        fab_show_listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fab_last_action_time = System.currentTimeMillis();
                fab_last_action = FAB_SHOW;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Resetting to 0 marks that nothing is running, so the next page change takes the
                // full-duration branch.
                fab_complete_time = 0;
                fab.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        fab_hide_listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fab_last_action_time = System.currentTimeMillis();
                fab_last_action = FAB_HIDE;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab_complete_time = 0;
                // The FAB turns INVISIBLE only here, at the end of the shrink.
                fab.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // After a restart from the sort dialog, reopens the saved page and calls onPageSelected
        // directly so the FAB state and the analytics event match that page.
        Intent intent = getIntent();
        if (intent.getStringExtra("page") != null) {
            pager.setCurrentItem(Integer.parseInt(intent.getStringExtra("page")));
            onPageChangeListener.onPageSelected(Integer.parseInt(intent.getStringExtra("page")));
        }



        Funcs.print("notification " + Funcs.getDefaults("reg_id", ctx) + " " + Funcs.getDefaults("device_id", ctx));
        // Unless both reg_id and device_id are stored, the device registers for push messages;
        // otherwise the stored pair is checked with the server. Only storeRegIdinServer writes
        // both values, and only on a success answer.
        if (Funcs.getDefaults("reg_id", ctx) == null || Funcs.getDefaults("device_id", ctx) == null) {
            handler.sendEmptyMessage(GCM_REG);
        } else {
            handler.sendEmptyMessage(GCM_REG_CHECK);
        }

        // A stored token marks a signed-in user, so the sign-in offer is switched off. With
        // offer_auth "1" the update check runs; with any other value or none the offer dialog
        // appears and no update check runs on this launch.
        if(Funcs.getDefaults("token", ctx)!=null) Funcs.setDefaults("offer_auth", "1", ctx);
        if(Funcs.getDefaults("offer_auth", ctx)!=null) {
            if(!Funcs.getDefaults("offer_auth", ctx).equals("1")) offer_auth();
            else handler.sendEmptyMessage(CHECK_UPDATE);
        } else {
            offer_auth();
        }
    }

    /**
     * Asks the user to sign in. The sign-in button opens user_dialog, Later does nothing so the
     * offer returns on the next launch, and Don't show stores offer_auth "1" so onCreate runs the
     * update check instead.
     */
    void offer_auth(){
        new AlertDialog.Builder(ctx).setMessage("Авторизируйтесь, чтобы синхронизировать Ваши покупки на всех устройствах")
                .setPositiveButton("Авторизация", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        user_dialog();
                    }
                })
                .setNegativeButton("Позже", null)
                .setNeutralButton("Не показывать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Funcs.setDefaults("offer_auth", "1", ctx);
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sends a page event named after this activity's class on every resume.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("page").setAction("" + ctx.getClass().getSimpleName()).build());
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * An empty token selects the sign-in dialog and any other token the account dialog. Each
     * branch assigns the shared input fields it inflates, and the handler's worker threads read
     * those fields, so they refer to the most recently built dialog.
     */
    public void user_dialog() {
        if (Funcs.get_token(ctx).equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAlertDialogStyle);
            builder.setTitle("Авторизация");
            View viewInflated = LayoutInflater.from(ctx).inflate(R.layout.dialog_auth, (ViewGroup) findViewById(android.R.id.content), false);
            input_email = (EditText) viewInflated.findViewById(R.id.input_email);
            input_layout_email = (TextInputLayout) viewInflated.findViewById(R.id.input_layout_email);
            input_password = (EditText) viewInflated.findViewById(R.id.input_password);
            input_layout_password = (TextInputLayout) viewInflated.findViewById(R.id.input_layout_password);
            final View forgot = viewInflated.findViewById(R.id.forgot);

            // Done on the keyboard acts like the sign-in button; returning false lets the default
            // editor action handling run as well.
            input_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (validateInput(input_email, input_layout_email, "Введите E-mail")) {
                            if (validateInput(input_password, input_layout_password, "Введите пароль")) {
                                handler.sendEmptyMessage(LOGIN);
                            }
                        }
                    }
                    return false;
                }
            });

            // Turns the sign-in dialog into a reset form: the positive button now sends FORGOT
            // after checking only the e-mail, and the register button, password field and this
            // link are hidden. _dialog is already assigned here, since the link can be tapped only
            // after show.
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Восстановить пароль");
                    _dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (validateInput(input_email, input_layout_email, "Введите E-mail")) {
                                handler.sendEmptyMessage(FORGOT);
                            }
                        }
                    });

                    _dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                    input_layout_password.setVisibility(View.GONE);
                    forgot.setVisibility(View.GONE);
                }
            });

            builder.setView(viewInflated);

            // Buttons get null listeners here and real ones in onShow. An AlertDialog closes
            // itself after a builder listener runs, while listeners set on the buttons directly
            // leave it open, so a failed check keeps the form on screen.
            builder.setPositiveButton("Войти", null);

            builder.setNeutralButton("Зарегистрироваться", null);

            builder.setNegativeButton("Отмена", null);

            _dialog = builder.create();
            _dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    // The e-mail is checked first and the password only when the e-mail is
                    // present, so at most one empty-field error is added per tap.
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (validateInput(input_email, input_layout_email, "Введите E-mail")) {
                                if (validateInput(input_password, input_layout_password, "Введите пароль")) {
                                    handler.sendEmptyMessage(LOGIN);
                                }
                            }

                        }
                    });

                    // Register uses the same two checks as sign-in and sends REGISTRATION with the
                    // same fields.
                    Button button2 = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                    button2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (validateInput(input_email, input_layout_email, "Введите E-mail")) {
                                if (validateInput(input_password, input_layout_password, "Введите пароль")) {
                                    handler.sendEmptyMessage(REGISTRATION);
                                }
                            }

                        }
                    });
                }
            });

            _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Funcs.print("onDismiss");

                }
            });

            _dialog.show();
        } else {
            // Account dialog for a signed-in user: shows the stored e-mail and offers a password
            // change or sign-out.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAlertDialogStyle);
            builder.setTitle("Аккаунт");
            View viewInflated = LayoutInflater.from(ctx).inflate(R.layout.dialog_user, (ViewGroup) findViewById(android.R.id.content), false);
            TextView email = (TextView) viewInflated.findViewById(R.id.email);
            email.setText(Funcs.getDefaults("user_email", ctx));
            input_password = (EditText) viewInflated.findViewById(R.id.input_password);
            input_layout_password = (TextInputLayout) viewInflated.findViewById(R.id.input_layout_password);

            builder.setView(viewInflated);

            builder.setPositiveButton("Изменить пароль", null);

            builder.setNeutralButton("Выйти", null);

            builder.setNegativeButton("Отмена", null);

            _dialog = builder.create();
            _dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (validateInput(input_password, input_layout_password, "Введите пароль")) {
                                handler.sendEmptyMessage(CHANGE_PASSWORD);
                            }
                        }
                    });

                    // Sign-out sets the token, user_email and hash to empty, calls
                    // Funcs.cart_clear and Funcs.favorite_clear on the database, then restarts the
                    // activity so everything built in onCreate and the menu are rebuilt.
                    Button button2 = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                    button2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Funcs.set_token(ctx, "");
                            Funcs.setDefaults("user_email", "", ctx);
                            Funcs.setDefaults("hash", "", ctx);
                            Funcs.cart_clear(Funcs.getDB(ctx));
                            Funcs.favorite_clear(Funcs.getDB(ctx));
                            _dialog.dismiss();
                            Intent intent = getIntent();
                            finish();
                            startActivity(intent);
                        }
                    });
                }
            });

            _dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Funcs.print("onDismiss");

                }
            });

            _dialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        // Kept in a field so the menu can be reached after creation.
        menu = _menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_shop_main, menu);

        // Each item listener returns false, so the click is not consumed here and normal menu item
        // handling still runs after it.
        menu.findItem(R.id.action_cart).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Funcs.openCart(ctx);
                return false;
            }
        });

        menu.findItem(R.id.action_order_list).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Funcs.openOrderList(ctx);
                return false;
            }
        });

        menu.findItem(R.id.action_help).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Funcs.openHelp(ctx);
                return false;
            }
        });

        // The auth item is retitled and opens user_dialog, which chooses sign-in or account by the
        // stored token.
        menu.findItem(R.id.action_auth).setTitle("Аккаунт").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                user_dialog();
                return false;
            }
        });

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // On submit the field is cleared, the view collapsed and focus dropped before Funcs.serch
        // runs; the query was passed in as a parameter, so clearing the field does not change it.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.setQuery("", true);
                searchView.setIconified(true);
                searchView.clearFocus();
                Funcs.serch(query, ctx);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the soft keyboard using the focused view's window token; when nothing has focus, a new
     * View is created so there is still a view to take the token from.
     */
    public static void hideKeyboard(Activity ctx) {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = ctx.getCurrentFocus();
        if (v == null)
            v = new View(ctx);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Created by the activity's field initializer on the main thread, so messages sent back from
     * worker threads are handled on the main thread where dialog fields may be changed. Each
     * network code starts a new thread per message, so two taps send two requests.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            // Registration starts only when checkPlayServices returns true; otherwise this launch
            // does nothing more about push.
            if (msg.what == GCM_REG) {
                if (checkPlayServices()) {
                    registerInBackground();
                }
            }

            if (msg.what == GCM_REG_CHECK) {
                // Sends the stored reg_id and device_id as query values; an "error" answer
                // triggers a fresh registration and a "response" answer only logs. Any exception,
                // including the one BasicResponseHandler throws for a status of 300 or more, or
                // JSON that fails to parse, shows the connection error toast.
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/notification.regCheck.php?reg_id=" + Funcs.getDefaults("reg_id", ctx) + "&device_id=" + Funcs.getDefaults("device_id", ctx);
                            Funcs.print(link);
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            String response = hc.execute(request, res);
                            // A new client is created per request and its connections are shut
                            // down once the body is read.
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                Funcs.msg(handler, GCM_REG);
                            } else if (dataJsonObj.has("response")) {
                                Funcs.print("GCM success");
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();
            }

            if (msg.what == ERROR_NET) {
                Toast.makeText(ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
            }

            // Posts the e-mail and password from the shared fields with the stored session hash.
            // On success the returned hash goes to Funcs.check_session, token and e-mail are
            // stored, and the activity restarts, so its onCreate then finds the token.
            if (msg.what == LOGIN) {
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/user.login.php";
                            Funcs.print(link);
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpPost request = new HttpPost(link);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("email", input_email.getText().toString()));
                            nameValuePairs.add(new BasicNameValuePair("password", input_password.getText().toString()));
                            nameValuePairs.add(new BasicNameValuePair("hash", Funcs.get_session(ctx)));
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                            String response = hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                Funcs.msg(handler, LOGIN_ERROR);
                            } else if (dataJsonObj.has("response")) {
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));
                                Funcs.set_token(ctx, dataJsonObj.getString("token"));
                                Funcs.setDefaults("user_email", dataJsonObj.getString("user_email"), ctx);
                                Funcs.print("USER ID is " + dataJsonObj.getString("user_id"));

                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();
            }

            // A failed sign-in puts the combined wrong login or password message under the
            // password field and clears the e-mail error.
            if (msg.what == LOGIN_ERROR) {
                input_layout_password.setError("Неверный логин или пароль");
                input_layout_email.setErrorEnabled(false);
            }

            if (msg.what == REGISTRATION) {
                // Posts e-mail and password. An "error" answer carries an array of server codes
                // turned into field messages below; a "response" answer signs the user in.
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/user.registration.php";
                            Funcs.print(link);
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpPost request = new HttpPost(link);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("email", input_email.getText().toString()));
                            nameValuePairs.add(new BasicNameValuePair("password", input_password.getText().toString()));
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                            String response = hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                // Queued before the error codes are sent, and the handler runs its
                                // queue in order, so old field errors are cleared before the new
                                // ones are set.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        input_layout_email.setErrorEnabled(false);
                                        input_layout_password.setErrorEnabled(false);
                                    }
                                });

                                // Codes 18, 16, 15 and 17 map to e-mail length, password length,
                                // invalid e-mail and e-mail taken; any other code sets no field
                                // error. Example: [16, 17] marks the password length and the taken
                                // e-mail.
                                for (int i = 0; i < dataJsonObj.getJSONArray("error").length(); i++) {
                                    switch (dataJsonObj.getJSONArray("error").getInt(i)) {
                                        case 18:
                                            handler.sendEmptyMessage(REGISTRATION_ERROR_EMAIL_LENGTH); break;
                                        case 16:
                                            handler.sendEmptyMessage(REGISTRATION_ERROR_PASSWORD_LENGTH); break;
                                        case 15:
                                            handler.sendEmptyMessage(REGISTRATION_ERROR_EMAIL_INCORRECT); break;
                                        case 17:
                                            handler.sendEmptyMessage(REGISTRATION_ERROR_EMAIL_NOT_AVAILABLE); break;
                                    }
                                }
                            } else if (dataJsonObj.has("response")) {
                                // On success the session is set to empty, token and e-mail are
                                // stored, a success toast is queued and the activity restarts.
                                Funcs.set_session(ctx, "");
                                Funcs.set_token(ctx, dataJsonObj.getString("token"));
                                Funcs.setDefaults("user_email", dataJsonObj.getString("user_email"), ctx);
                                Funcs.print("USER ID is " + dataJsonObj.getString("user_id"));

                                handler.sendEmptyMessage(REGISTRATION_SUCCESS);

                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();
            }

            if(msg.what == REGISTRATION_SUCCESS) {
                Toast.makeText(ctx, "Регистрация прошла успешно", Toast.LENGTH_LONG).show();
            }

            if (msg.what == REGISTRATION_ERROR_PASSWORD_LENGTH) {
                input_layout_password.setError("Длина пароля должна быть от 3-х до 25-ти символов");
            }

            if (msg.what == REGISTRATION_ERROR_EMAIL_LENGTH) {
                input_layout_email.setError("Длина E-mail должна быть от 5-ти до 255-ти символов");
            }

            if (msg.what == REGISTRATION_ERROR_EMAIL_INCORRECT) {
                input_layout_email.setError("Некорректный E-mail");
            }

            if (msg.what == REGISTRATION_ERROR_EMAIL_NOT_AVAILABLE) {
                input_layout_email.setError("Данный E-mail занят");
            }

            // Posts the new password with the stored token. Any "error" answer is shown as the
            // password length message, the only message handled for it; success dismisses the
            // dialog and confirms with a toast.
            if (msg.what == CHANGE_PASSWORD) {
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/user.change_password.php";
                            Funcs.print(link);
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpPost request = new HttpPost(link);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("password", input_password.getText().toString()));
                            nameValuePairs.add(new BasicNameValuePair("token", Funcs.get_token(ctx)));
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                            String response = hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                Funcs.msg(handler, CHANGE_PASSWORD_ERROR);
                            } else if (dataJsonObj.has("response")) {
                                if(_dialog != null) _dialog.dismiss();
                                Funcs.msg(handler, CHANGE_PASSWORD_SUCCESS);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();
            }

            if (msg.what == CHANGE_PASSWORD_ERROR) {
                input_layout_password.setError("Длина пароля должна быть от 3-х до 25-ти символов");
            }

            if (msg.what == CHANGE_PASSWORD_SUCCESS) {
                Toast.makeText(ctx, "Пароль успешно изменён", Toast.LENGTH_LONG).show();
            }

            // Posts the e-mail with the session hash; an error marks the e-mail as wrong, and
            // success dismisses the dialog and reports that reset instructions were sent.
            if (msg.what == FORGOT) {
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/user.forgot.php";
                            Funcs.print(link);
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpPost request = new HttpPost(link);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("email", input_email.getText().toString()));
                            nameValuePairs.add(new BasicNameValuePair("hash", Funcs.get_session(ctx)));
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                            String response = hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                Funcs.msg(handler, FORGOT_ERROR);
                            } else if (dataJsonObj.has("response")) {
                                if(_dialog != null) _dialog.dismiss();
                                Funcs.msg(handler, FORGOT_SUCCESS);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();
            }

            if (msg.what == FORGOT_ERROR) {
                input_layout_email.setError("Неверный E-mail");
            }

            if (msg.what == FORGOT_SUCCESS) {
                Toast.makeText(ctx, "Инструкции по восстановлению пароля отправлены на указанный E-mail", Toast.LENGTH_LONG).show();
            }

            // Sends the session hash and token; on success the returned hash goes to
            // Funcs.check_session and any version other than "1.04", the version used in every API
            // path here, raises NEED_UPDATE. Failures show the connection toast and are not
            // retried.
            if(msg.what == CHECK_UPDATE) {
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/check_update.php?hash=" + Funcs.get_session(ctx) + "&token=" + Funcs.get_token(ctx);
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            String response = hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error check update");
                            } else if (dataJsonObj.has("response")) {
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));
                                if(!dataJsonObj.getString("version").equals("1.04")) handler.sendEmptyMessage(NEED_UPDATE);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();
            }

            if(msg.what == NEED_UPDATE) {

                // setCancelable(false) keeps Back and outside taps from closing this prompt. Its
                // only button opens this package's store page, trying the market scheme first and
                // falling back to the web page when no app handles it.
                new AlertDialog.Builder(ctx)
                        .setMessage("Вышла новая версия приложения")
                        .setPositiveButton("Обновить", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();

            }
        }
    };

    /**
     * Gets a push registration id on an AsyncTask thread, creating the GoogleCloudMessaging
     * instance once and reusing it. The returned text is only a message; onPostExecute, on the
     * main thread, passes a non-empty regId on to the server step.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcmObj == null) {
                        gcmObj = GoogleCloudMessaging
                                .getInstance(ctx);
                    }
                    regId = gcmObj
                            .register("YOUR_GCM_SENDER_ID");
                    msg = "Registration ID :" + regId;

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                if (!TextUtils.isEmpty(regId)) {
                    storeRegIdinSharedPref(ctx, regId);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Returns false for text that is empty after trimming, such as "  ", and sets the given error
     * only when the layout shows none yet, so an existing message stays. Non-empty text disables
     * the layout's error and returns true.
     */
    private boolean validateInput(EditText input, TextInputLayout inputLayout, String error) {
        if (input.getText().toString().trim().isEmpty()) {
            if (!inputLayout.isErrorEnabled()) {
                inputLayout.setError(error);
            }
            return false;
        } else {
            inputLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Requests focus for the view and, when it is granted, asks the window to keep the soft
     * keyboard visible.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Logs the id and hands it on to storeRegIdinServer.
     */
    private void storeRegIdinSharedPref(Context context, String regId) {
        System.out.println("//storeRegIdinSharedPref, reg_id: " + regId);
        storeRegIdinServer();
    }

    /**
     * Posts regId asynchronously. Only a JSON answer whose response is "success" stores reg_id and
     * device_id, which makes later launches run the check instead of registering; any other answer
     * or a failure stores nothing, so registration repeats on the next launch.
     */
    private void storeRegIdinServer() {
        params.put("regId", regId);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://shop-api.example/api/1.04/notification.regDevice.php",
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int responseCode, Header[] headers,
                                          byte[] response) {
                        try {
                            System.out.println("POST success");
                            // The body is decoded as UTF-8; any exception while parsing is
                            // dropped, leaving the stored values unchanged.
                            String res = new String(response, "UTF-8");
                            Funcs.print_response(res);

                            JSONObject dataJsonObj = new JSONObject(res);
                            if (dataJsonObj.has("response")) {
                                System.out.println("has response");
                                if(dataJsonObj.getString("response").equals("success")) {
                                    System.out.println("has success");
                                    Funcs.setDefaults("reg_id", regId, ctx);
                                    Funcs.setDefaults("device_id", dataJsonObj.getInt("device_id") + "", ctx);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                    }
                });
    }

    /**
     * Returns true only when Play Services report SUCCESS; every other result code returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            }
            return false;
        }
        return true;
    }
}
